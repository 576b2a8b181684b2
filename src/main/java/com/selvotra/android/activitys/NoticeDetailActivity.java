/*
 * Fetches one notice by the "id" extra and shows its title, publish date and HTML body. onCreate
 * reads the id and calls loadData. The root view is hidden in initView and revealed by onAjaxOK
 * only when the response carries an info_id, so a missing notice leaves only a toast on screen.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

public class NoticeDetailActivity extends BaseActivity {

  /**
   * Notice id from the launching intent; it is the only request parameter.
   */
  private String id;
  private View rootView;

  @Override
  public int getContentView() {
    return R.layout.notice_detail;
  }

  @Override
  protected int getBackgroundView() {
    return R.notice_detail.bg_view;
  }

  @Override
  public String getLeftButtonText() {
    return "返回";
  }

  @Override
  public String getTitleText() {
    return "公告详情";
  }

  @Override
  protected void initView() {
    super.initView();

    rootView = findViewById(R.notice_detail.root_view);
    // Kept invisible so empty fields don't show before data arrives or when the notice is not
    // found.
    rootView.setVisibility(View.INVISIBLE);

    titleLeftButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Requires extras holding "id"; NoticeListActivity supplies it from the tapped row's info_id.
    id = getIntent().getExtras().getString("id");
    loadData();
  }

  private void loadData() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("id", id);

    new FinalHttp().get("http://www.cardshop.example/service/notice/detail",
      AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
  }

  @Override
  public void onAjaxOK(Object result, String tag) {
    super.onAjaxOK(result, tag);

    Map<String, Object> map = (Map<String, Object>) result;
    // An empty info_id in the response marks a missing notice.
    if (StringUtil.isEmpty(StringUtil.from(map.get("info_id")))) {
      toast("公告不存在");
    } else {
      ((TextView) findViewById(R.notice_detail.title_text)).setText(StringUtil.from(map
        .get("info_title")));
      ((TextView) findViewById(R.notice_detail.date_text)).setText("发布时间："
        + StringUtil.from(map.get("create_date")));
      ((WebView) findViewById(R.notice_detail.intro_text)).loadDataWithBaseURL(null,
        StringUtil.from(map.get("info_content")), "text/html", "utf-8", null);
      rootView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onAjaxFail(String message, String tag) {
    // Calls the base error handling directly, since there is no paging state to roll back.
    super.onAjaxError(tag);
  }
}
