/*
 * Shows a paged list of deals near the latitude and longitude passed in by the launching screen,
 * with an optional kind filter chosen on a separate screen. loadData sends the coordinates, page
 * and kind to the nearby search service, and the JSON callback hands the parsed rows to onAjaxOK
 * or, on failure, to onAjaxError. Scrolling the footer into view requests the next page, and
 * returning from the filter screen reloads from page 1. The page and loadingMore fields are shared
 * between the request and its callbacks so that an append and a reload are handled differently and
 * a failed page can be rolled back.
 */
package com.selvotra.android.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvotra.android.R;
import com.selvotra.android.adapters.ActivityListAdapter;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.support.views.LoadMoreFooterView;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

public class NearbyActivityListActivity extends BaseActivity implements LoadMoreFooterView.LoadMoreFooterViewListener {

    private ListView activityList;
    private LoadMoreFooterView footerView;
    private ActivityListAdapter activityAdapter;
    private double latitude;
    private double longitude;
    /**
     * Holds the comma-joined kind codes returned by the filter screen, or an empty string when
     * none are chosen. It stays null until a filter result arrives.
     */
    private String kind = null;
    private int page = 1;
    /**
     * True only while a next-page request is in flight. The callbacks use it to decide between
     * appending and replacing the rows.
     */
    private boolean loadingMore = false;

    @Override
    public int getContentView() {
        return R.layout.activity_list;
    }

    @Override
    public String getTitleText() {
        return "附近优惠列表";
    }

    @Override
    public String getLeftButtonText() {
        return "返回";
    }

    @Override
    public String getRightButtonText() {
        return "筛选";
    }

    @Override
    protected int getBackgroundView() {
        return R.activity_list.bg_view;
    }

    @Override
    protected void initView() {
        super.initView();

        activityList = (ListView) findViewById(R.activity_list.activity_list);

        footerView = new LoadMoreFooterView(this);
        footerView.getFooterView().setBackgroundResource(android.R.color.transparent);
        footerView.bind(activityList);
        // The footer stays hidden until a response returns at least a full page.
        footerView.hide();

        activityAdapter = new ActivityListAdapter(this);
        activityList.setAdapter(activityAdapter);
        // The list stays invisible until the first response decides whether there is anything to
        // show.
        activityList.setVisibility(View.INVISIBLE);

        activityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long row) {

                // Each row map carries its own activity_id. Rows without one do not open a detail
                // screen.
                String id = StringUtil.from(activityAdapter.getItem(pos).get("activity_id"));

                if (!StringUtil.isEmpty(id)) {
                    Bundle data = new Bundle();
                    data.putString("id", id);
                    intent(ActivityDetailActivity.class, data);
                }
            }
        });

        titleLeftButton.setOnClickListener(buttonClickListener);
        titleRightButton.setOnClickListener(buttonClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras must be present, so this screen has to be started with lat and lon in its
        // bundle, as the map screen does.
        Bundle data = getIntent().getExtras();
        latitude = data.getDouble("lat");
        longitude = data.getDouble("lon");

        loadData(false);
    }

    private void loadData(boolean more) {
        // Calls made while a request is still running are dropped, so fast scrolling cannot send
        // the same page twice.
        if (!getTaskRunning()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("lat", StringUtil.from(latitude));
            params.put("lon", StringUtil.from(longitude));

            // A next-page call advances the page number and keeps the progress dialog off. Any
            // other call starts again at page 1 with the dialog shown.
            if (more && !loadingMore) {
                setProgressEnabled(false);
                page++;
                loadingMore = true;
            } else {
                setProgressEnabled(true);
                page = 1;
            }

            params.put("page", StringUtil.from(page, "1"));

            params.put("kind", kind);


            FinalHttp fh = new FinalHttp();
            // The same tag is used for reloads and appends. The loadingMore flag, not the tag,
            // tells onAjaxOK which case applies.
            fh.get("http://www.deals-service.example/service/search/nearby/activity", AppUtil.makeAjaxParams(params),
                    new JSONCallBack(this, "INIT"));
        }
    }

    @Override
    public void onAjaxOK(Object result, String tag) {
        super.onAjaxOK(result, tag);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) result;

        if (loadingMore) {
            loadingMore = false;

            // An empty next page keeps the rows already shown and only hides the footer.
            if (list == null || list.size() == 0) {
                loadingMore = false;
                footerView.hide();
                toast("没有更多了");
                return;
            }
        } else {
            // A reload replaces the old rows, so the adapter is cleared and the list is scrolled
            // to the top before the new rows are checked.
            activityAdapter.clear();
            activityList.scrollTo(0, 0);

            if (list == null || list.size() == 0) {

                activityAdapter.clear();
                footerView.hide();
                activityList.setFocusable(false);
                activityList.setVisibility(View.GONE);
                toast("没有找到商户信息");
                return;
            }
        }

        // A response shorter than DEFAULT_PAGE_SIZE is taken as the last page, so the footer,
        // which triggers the next load, is shown only after a full page.
        if (list.size() < DEFAULT_PAGE_SIZE) {
            footerView.hide();
        } else {
            footerView.show();
        }

        activityAdapter.addAll(list);

        activityList.setFocusable(true);
        activityList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAjaxFail(String error, String tag) {
        onAjaxError(tag);
    }

    @Override
    public void onAjaxError(String tag) {
        if (loadingMore) {
            loadingMore = false;
            // The page number was raised before the request. Rolling it back lets the next scroll
            // retry the same page, for example 2 to 3 on request and back to 2 on failure.
            page--;
        }
        super.onAjaxError(tag);
    }

    @Override
    public void onLoadMoreAppear(View view) {
        loadData(true);
    }

    @Override
    public void onLoadMoreClick(View view) {

    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.title.left_button:
                    finish();
                    break;
                case R.title.right_button:
                    Bundle data = new Bundle();
                    data.putString("kind", kind);
                    // The current kind is passed along so the filter screen can pre-check the
                    // kinds already chosen.
                    intent(NearbyListFilterActivity.class, data, REQUEST_FLAG);  //选择商户分类
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked. Any OK result reloads from page 1, and a result without
        // extras keeps the previous kind.
        if (resultCode == RESULT_OK) {
            Bundle data = intent.getExtras();
            if(data != null)
                kind = data.getString("kind");

            loadData(false);
        }
    }
}
