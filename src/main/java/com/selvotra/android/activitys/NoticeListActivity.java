/*
 * Shows a paged list of notices for the current city and opens NoticeDetailActivity with the
 * tapped row's info_id. onCreate loads page one, and each time the load-more footer appears,
 * loadData(true) fetches the next page. onAjaxOK appends or replaces rows depending on
 * loadingMore. onAjaxFail passes failures to onAjaxError, which steps the page back after a failed
 * load-more. The page and loadingMore fields are the state these calls share.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.BaseListAdapter;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.support.views.LoadMoreFooterView;
import com.selvotra.android.support.views.LoadMoreFooterView.LoadMoreFooterViewListener;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

public class NoticeListActivity extends BaseActivity implements LoadMoreFooterViewListener {

  private ListView noticeList;
  private LoadMoreFooterView footerView;
  private BaseListAdapter<Map<String, Object>> noticeAdapter;

  /**
   * One-based number of the last requested page: reset to 1 on a fresh load, incremented for a
   * load-more, and rolled back on failure.
   */
  private int page = 1;
  /**
   * True while a load-more request is outstanding, so onAjaxOK appends rather than replaces.
   */
  private boolean loadingMore = false;

  @Override
  public int getContentView() {
    return R.layout.simple_list;
  }

  @Override
  public String getTitleText() {
    return "壹卡公告";
  }

  @Override
  public String getLeftButtonText() {
    return "返回";
  }

  @Override
  protected int getBackgroundView() {
    return R.simple_list.bg_view;
  }

  @Override
  protected void initView() {
    super.initView();

    noticeList = (ListView) findViewById(R.simple_list.list_view);

    footerView = new LoadMoreFooterView(this);
    footerView.getFooterView().setBackgroundResource(android.R.color.transparent);
    footerView.bind(noticeList);
    footerView.hide();

    // Inline adapter that builds rows from notice_list_item and reuses convertView when one is
    // offered.
    noticeAdapter = new BaseListAdapter<Map<String, Object>>(this) {

      @Override
      protected View createViewWithResource(int position, View convertView, ViewGroup parent,
        int resource) {
        View v;
        if (convertView == null) {
          v = getInflater().inflate(R.layout.notice_list_item, parent, false);
        } else {
          v = convertView;
        }

        Map<String, Object> notice = (Map<String, Object>) getItem(position);
        TextView titleText = (TextView) v.findViewById(R.notice_list_item.title_text_view);
        // Values are cast to String, so a title or date of any other type throws
        // ClassCastException.
        titleText.setText((String) notice.get("info_title"));

        TextView dateText = (TextView) v.findViewById(R.notice_list_item.date_text_view);
        dateText.setText("发布时间：" + (String) notice.get("create_date"));

        return v;
      }
    };

    noticeList.setAdapter(noticeAdapter);
    noticeList.setVisibility(View.INVISIBLE);
    noticeList.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int pos, long row) {
        String id =
          StringUtil.from(noticeAdapter.getItem(pos).get("info_id"));
        // A row whose info_id converts to an empty string ignores the tap.
        if (!StringUtil.isEmpty(id)) {
          Bundle data = new Bundle();
          data.putString("id", id);
          intent(NoticeDetailActivity.class, data);
        }
      }
    });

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

    loadData(false);
  }

  private void loadData(boolean more) {
    // Does nothing while getTaskRunning() is true, so repeated footer appearances don't stack
    // requests.
    if (!getTaskRunning()) {
      Map<String, String> params = new HashMap<String, String>();
      // The inherited city field is the only filter sent.
      params.put("city", city);

      // A load-more hides the progress indicator and advances the page, for example from 2 to 3.
      // Any other call starts again at page 1.
      if (more && !loadingMore) {
        setProgressEnabled(false);
        page++;
        loadingMore = true;
      } else {
        setProgressEnabled(true);
        page = 1;
      }
      params.put("page", StringUtil.from(page, "1"));

      new FinalHttp().get("http://www.cardshop.example/service/notice/list",
        AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
    }
  }

  @Override
  public void onAjaxOK(Object result, String tag) {
    super.onAjaxOK(result, tag);

    List<Map<String, Object>> list = (List<Map<String, Object>>) result;

    // Append path. An empty page hides the footer so it stops triggering loads, and the rows
    // already shown are kept.
    if (loadingMore) {
      loadingMore = false;
      if (list == null || list.size() == 0) {
        loadingMore = false;
        footerView.hide();
        toast("没有更多了");
        return;
      }
    } else {
      // Replace path. Rows are cleared and the list scrolled to the top first, so an empty result
      // leaves the list empty and hidden.
      noticeAdapter.clear();
      noticeList.scrollTo(0, 0);
      if (list == null || list.size() == 0) {
        noticeAdapter.clear();
        footerView.hide();
        noticeList.setFocusable(false);
        noticeList.setVisibility(View.GONE);
        toast("暂无公告信息");
        return;
      }
    }
    // A page shorter than DEFAULT_PAGE_SIZE is treated as the last one. With a size of 10, four
    // rows hide the footer and ten rows show it.
    if (list.size() < DEFAULT_PAGE_SIZE) {
      footerView.hide();
    } else {
      footerView.show();
    }

    noticeAdapter.addAll(list);
    noticeList.setFocusable(true);
    noticeList.setVisibility(View.VISIBLE);
  }

  @Override
  public void onAjaxFail(String message, String tag) {
    // Sends failures through this class's onAjaxError so the page rollback also runs for them.
    onAjaxError(tag);
  }

  @Override
  public void onAjaxError(String tag) {
    // Undoes loadData(true)'s increment. A failed request for page 3 sets page back to 2, so the
    // next footer appearance asks for page 3 again.
    if (loadingMore) {
      loadingMore = false;
      page--;
    }

    super.onAjaxError(tag);
  }

  @Override
  public void onLoadMoreAppear(View view) {
    loadData(true);
  }

  @Override
  public void onLoadMoreClick(View view) {}

}
