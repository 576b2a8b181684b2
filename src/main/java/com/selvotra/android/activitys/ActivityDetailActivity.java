/*
 * Shows one offer's detail, fetched from the server by the "id" extra. The request goes through
 * FinalHttp with a JSONCallBack tagged "INIT", and the answer arrives in onAjaxOK, onAjaxError or
 * onAjaxFail. The root view stays invisible until a response with an activity_id has filled the
 * image, title, date and HTML body. The right title button opens TraderDetailActivity using the
 * trader ID from that response. It is hidden when the "type" extra is "1" or when the offer is
 * missing.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;

/**
 * 优惠(活动)详情页面
 */
public class ActivityDetailActivity extends BaseActivity {
    private FinalBitmap fb;

    /**
     * Stays null until onAjaxOK reads "trader_id" from a successful response.
     */
    private String traderId;            // 商户ID
    private String activityId;          // 活动ID

    private View rootView;             // 根元素

    @Override
    public int getContentView() {
        return R.layout.activity_detail;
    }

    @Override
    public String getTitleText() {
        return "优惠详情";
    }

    @Override
    public String getLeftButtonText() {
        return "返回";
    }

    @Override
    public String getRightButtonText() {
        return "商户详情";
    }

    @Override
    protected int getBackgroundView() {
        return R.activity_detail.bg_view;
    }

    @Override
    protected void initView() {
        super.initView();

        rootView = findViewById(R.activity_detail.root_view);
        // Hidden until data arrives, so the unfilled layout is never shown.
        rootView.setVisibility(View.INVISIBLE);

        titleLeftButton.setOnClickListener(buttonClickListener);
        titleRightButton.setOnClickListener(buttonClickListener);
    }

    /**
     * One listener serves both title buttons and tells them apart by identity.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == titleLeftButton) {
                finish();
            } else if (v == titleRightButton) {
                // 显示商户详情
                Bundle data = new Bundle();
                data.putString("id", traderId);
                intent(TraderDetailActivity.class, data);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are read after super.onCreate here, since titleRightButton is touched below.
        Bundle data = getIntent().getExtras();
        activityId = data.getString("id");
        if ("1".equals(data.getString("type"))) {
            // 不显示商户详情
            titleRightButton.setVisibility(View.INVISIBLE);
        }

        // Created before loadData so that onAjaxOK can display the offer image.
        fb = FinalBitmap.create(this);

        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // The activity ID is sent as the "id" parameter, wrapped by AppUtil.makeAjaxParams.
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", activityId);           // 活动ID

        FinalHttp fh = new FinalHttp();
        fh.get("http://www.cardapp.example/service/activity/detail", AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
    }

    @Override
    public void onAjaxFail(String message, String tag) {
        super.onAjaxError(tag);
    }

    /**
     * Any failed request keeps the content hidden.
     */
    @Override
    public void onAjaxError(String tag) {
        super.onAjaxError(tag);

        rootView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAjaxOK(Object result, String tag) {
        super.onAjaxOK(result, tag);

        Map<String, Object> map = (Map<String, Object>) result;
        // A missing or empty activity_id counts as "not found". The content stays hidden and the
        // merchant button is removed, so it cannot be pressed with a null trader ID.
        if (map.get("activity_id") == null || "".equals(map.get("activity_id"))) {
            rootView.setVisibility(View.INVISIBLE);
            toast("优惠信息不存在");
            titleRightButton.setVisibility(View.INVISIBLE);
        } else {
            traderId = StringUtil.from(map.get("trader_id"));           // 商户ID

            // An image is only requested when image_url is present, and it is displayed at
            // 480×180.
            if (map.get("image_url") != null) {
                fb.display((ImageView) findViewById(R.activity_detail.activity_image), AppUtil.makeImageUrl((String) map.get("image_url")), 480, 180);
            }
            ((TextView) findViewById(R.activity_detail.title_text)).setText(StringUtil.from(map.get("activity_title")));

            // The expiry line is only filled when the activity_date flag is "1". Otherwise
            // date_text keeps whatever the layout gives it.
            if ("1".equals(StringUtil.from(map.get("activity_date")))) {
                // 显示有效期
                ((TextView) findViewById(R.activity_detail.date_text)).setText("有效期：" + StringUtil.from(map.get("end_date")));
            }

            // 优惠详情
            ((WebView) findViewById(R.activity_detail.intro_text)).loadDataWithBaseURL(null, StringUtil.from(map.get("activity_content")), "text/html", "utf-8", null);

            // Revealed only after every field above has been set.
            rootView.setVisibility(View.VISIBLE);
        }
    }
}
