/*
 * Shows a paged list of promotional activities found by a server search on keyword, kind, area and
 * busi, and opens a filter screen or a map from the title buttons. onCreate takes these values
 * from the launch extras, and loadData posts them with the current city and page number. onAjaxOK
 * replaces or appends rows depending on the shared loadingMore flag, and onAjaxError takes back
 * the page step of a failed load-more. Filter results return through onActivityResult and start
 * again from page one.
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

public class SearchActivityListActivity extends BaseActivity implements LoadMoreFooterView.LoadMoreFooterViewListener {

	private LoadMoreFooterView footerView;
	private ListView activityListView;
	private ActivityListAdapter activityListAdapter;
	/**
	 * Criteria sent with every request. Only the launch extras set keyword, while filter results
	 * also replace kind, area and busi.
	 */
	private String keyword = null, kind = null, area = null, busi = null;
	/**
	 * 1-based page of the last request. A load-more raises it before posting, and a failed
	 * load-more lowers it again.
	 */
	private int page = 1;
	/**
	 * True while an appended page is loading. It decides whether onAjaxOK appends or replaces rows
	 * and whether onAjaxError rolls back page.
	 */
	private boolean loadingMore = false;

	
	@Override
	public int getContentView() {
		return R.layout.search_activity_list;
	}

	@Override
	public String getTitleText() {
		return "优惠活动";
	}
	
	@Override
	public String getLeftButtonText() {
		return "筛选";
	}
	
	@Override
	public String getRightButtonText() {
		return "地图";
	}
	
	@Override
	protected int getBackgroundView() {
		return R.search_activity_list.bg_view;
	}

	@Override
	protected void initView() {
		super.initView();
		
		this.setExitOnBack(true);
		
		initTab(R.tab.activity);
		
		activityListView = (ListView) findViewById(R.search_activity_list.activity_list);
		
		footerView = new LoadMoreFooterView(this);
		footerView.getFooterView().setBackgroundResource(android.R.color.transparent);
		footerView.bind(activityListView);
		// The footer starts hidden, and onAjaxOK shows it only after a full page arrives.
		footerView.hide();
		
		activityListAdapter = new ActivityListAdapter(this);
		activityListView.setAdapter(activityListAdapter);
		// The list stays invisible until the first non-empty result is shown.
		activityListView.setVisibility(View.INVISIBLE);
		activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long row) {
				Map<String, Object> map = activityListAdapter.getItem(pos);
				Bundle data = new Bundle();
				data.putString("id", StringUtil.from(map.get("activity_id")));
				intent(ActivityDetailActivity.class, data);
			}
		});
		
		titleLeftButton.setOnClickListener(buttonClickListener);
		titleRightButton.setOnClickListener(buttonClickListener);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			Bundle data = intent.getExtras();
			if (data != null) {
				kind = data.getString("kind");
				busi = data.getString("busi");
				area = data.getString("area");
			}
			// When the result carries no extras, the previous criteria stay. Either way the search
			// restarts at page one with the original keyword.
			loadData(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle data = getIntent().getExtras();
		if (data != null) {
			keyword = data.getString("keyword");
			kind = data.getString("kind");
			busi = data.getString("busi");
			area = data.getString("area");
		}
		loadData(false);
	}
	
	private void loadData(boolean more) {
		// The call is dropped while another request is running, so a load-more fired during a
		// reload does nothing.
		if (!getTaskRunning()) {
			Map<String, String> params = new HashMap<String, String>();
	    	params.put("city", city);
	    	// If more is requested while loadingMore is still set, the else branch runs and
	    	// reloads from page one.
	    	if (more && !loadingMore) {
	    		setProgressEnabled(false);
	    		page++;
	    		loadingMore = true;
	    	} else {
	    		setProgressEnabled(true);
	    		page = 1;
	    	}
	    	params.put("page", StringUtil.from(Integer.valueOf(page), "1"));
	    	params.put("kind", kind);
	    	params.put("keyword", keyword);
	    	params.put("area", area);
	    	params.put("busi", busi);
	    	
	    	FinalHttp fh = new FinalHttp();
	    	// Initial loads and load-more requests share one tag, so onAjaxOK tells them apart
	    	// only by loadingMore.
	    	fh.post("http://api.search-service.example/service/search/activity", AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
		}
	}

	@Override
	public void onAjaxOK(Object result, String tag) {
		super.onAjaxOK(result, tag);
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>) result;
		if (loadingMore) {
			loadingMore = false;
			// An empty extra page keeps the rows already shown and stops further load-more by
			// hiding the footer.
			if (list == null || list.size()==0) {
				loadingMore = false;
				footerView.hide();
				toast("没有更多了");
				return;
			}
		} else {
			// A fresh search replaces the old rows and returns to the top before the empty check.
			activityListAdapter.clear();
			activityListView.scrollTo(0, 0);
			if (list == null || list.size()==0) {
				activityListAdapter.clear();
				footerView.hide();
				activityListView.setFocusable(false);
				activityListView.setVisibility(View.GONE);
				toast("没有找到优惠信息");
				return;
			}
		}
		
		// A page shorter than DEFAULT_PAGE_SIZE counts as the last one. If that size were 10, a
		// page of 7 hides the footer, while a page of 10 shows it, and scrolling to it calls
		// onLoadMoreAppear.
		if (list.size() < DEFAULT_PAGE_SIZE) {
			footerView.hide();
		} else {
			footerView.show();
		}
		
		activityListAdapter.addAll(list);
		activityListView.setFocusable(true);
		activityListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAjaxFail(String message, String tag) {
		// Failures go down the error path, so a failed load-more also undoes its page step.
		onAjaxError(tag);
	}

	@Override
	public void onAjaxError(String tag) {
		if (loadingMore) {
			loadingMore = false;
			// This undoes the step taken in loadData, so the next load-more asks for the same page
			// again.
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

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			if (v == titleLeftButton) {
				Bundle data = new Bundle();
				data.putString("kind", kind);
				data.putString("area", area);
				data.putString("busi", busi);
				// The current codes are passed on so the filter screen can pre-check them. Its
				// result comes back in onActivityResult.
				intent(SearchListFilterActivity.class, data, REQUEST_FLAG);
			} else if (v == titleRightButton) {
				Bundle data = new Bundle();
				String[] temp = null;
				List<Map<String, Object>> activitys = activityListAdapter.getData();
				if (activitys==null || activitys.size()==0) {
					toast("还没有优惠信息哦~");
					return;
				}
				// Each activity with a latitude becomes a four-slot array keyed by activity_id:
				// title, latitude, longitude, with the fourth slot left null. Activities sharing
				// an id overwrite each other.
				for (Map<String, Object> map : activitys) {
					if (map.get("latitude") == null || "".equals(map.get("latitude"))) {
						continue;
					}
					temp = new String[4];
					temp[0] = StringUtil.from(map.get("activity_title"));
					temp[1] = StringUtil.from(map.get("latitude"));
					temp[2] = StringUtil.from(map.get("longitude"));
					data.putStringArray(StringUtil.from(map.get("activity_id")), temp);
				}
				data.putString("type", "activity");
				intent(SearchMapActivity.class, data);
			}
		}
		
	};
	
}
