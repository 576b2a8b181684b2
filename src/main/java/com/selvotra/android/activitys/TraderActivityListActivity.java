/*
 * Lists the current offers of one trader, page by page, from a service keyed by the trader id
 * passed in the "id" extra. loadData sends a GET with the id and page. onAjaxOK replaces the list
 * on the first page or appends on a load-more. The footer is shown only after a full page, so its
 * appearance can request the next one. page and loadingMore carry the paging state between these
 * calls, and onAjaxError undoes a load-more's page increment on failure.
 */
package com.selvotra.android.activitys;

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

/**
 * 商户活动列表页面
 */
public class TraderActivityListActivity extends BaseActivity implements LoadMoreFooterView.LoadMoreFooterViewListener {
	
	private ListView activityListView;						// 优惠列表
	private ActivityListAdapter activityListAdapter;		// 优惠列表适配器
	
	private LoadMoreFooterView footerView;			// 底部视图
	
	/**
	 * Read once in onCreate and sent with every page request.
	 */
	private String traderId;						// 商户ID
	private int page = 1;							// 当前页码
	private boolean loadingMore = false;			// 是否正在加载更多
	
	@Override
	public int getContentView() {
		return R.layout.activity_list;
	}
	
	@Override
	protected int getBackgroundView() {
		return R.activity_list.bg_view;
	}
	
	@Override
	public String getTitleText() {
		return "商户优惠";
	}
	
	@Override
	public String getLeftButtonText() {
		return "返回";
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		activityListView = (ListView)findViewById(R.activity_list.activity_list);
		
		footerView = new LoadMoreFooterView(this);
		footerView.getFooterView().setBackgroundResource(android.R.color.transparent);
		footerView.bind(activityListView);
		footerView.hide();  // 隐藏底部
		
		activityListAdapter = new ActivityListAdapter(this);
		activityListView.setAdapter(activityListAdapter);
		activityListView.setVisibility(View.INVISIBLE);
		activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long row) {
				Map<String, Object> map = activityListAdapter.getItem(pos);
				Bundle params = new Bundle();
				params.putString("id", StringUtil.from(map.get("activity_id")));
				params.putString("type", "1");
				intent(ActivityDetailActivity.class, params);
			}
		});
		
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle params = getIntent().getExtras();
		traderId = params.getString("id");
		
		loadData(false);
	}
	
	/**
	 * 加载数据
	 * @param more 是否是加载更多
	 */
	private void loadData(boolean more) {
		// Requests made while one is running are dropped.
		if (this.getTaskRunning()) {
			return;
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("id", traderId);
		// Only a load-more with none pending moves to the next page, e.g. page 1 becomes 2. Every
		// other call restarts at page 1 and shows the progress indicator.
		if (more && loadingMore == false) {
			setProgressEnabled(false);
			page++;
			loadingMore = true;
		} else {
			setProgressEnabled(true);
			page = 1;
		}
		param.put("page", StringUtil.from(page, "1"));
		
		FinalHttp fh = new FinalHttp();
		fh.get("http://www.shop-service.example/service/trader/activity", AppUtil.makeAjaxParams(param), new JSONCallBack(this, "INIT"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAjaxOK(Object obj, String tag) {
		super.onAjaxOK(obj, tag);
		
		// 获得返回内容
		List<Map<String, Object>> tmp = (List<Map<String, Object>>)obj;
		
		// 加载更多，标志取消
		if (loadingMore) {
			loadingMore = false;
			// 判断是否还有下页
			if (tmp == null || tmp.size() == 0) {
				loadingMore = false;
				footerView.hide();
				
				toast("没有更多了");
				return;
			}
		} else {
			// 清空数据
			activityListAdapter.clear();
			// A fresh load drops the old rows and scrolls back to the top before the new page is
			// shown.
			activityListView.scrollTo(0, 0);
			
			// 判断是否有数据
			if (tmp == null || tmp.size() == 0) {
				// An empty first page hides the list entirely and returns before the footer logic
				// runs.
				activityListAdapter.clear();
				footerView.hide();
				activityListView.setFocusable(false);
				activityListView.setVisibility(View.GONE);
				
				toast("没有找到优惠信息");
				return;
			}
		}
		
		// 重置页脚状态
		if (tmp.size() < DEFAULT_PAGE_SIZE) {
			// Fewer rows than DEFAULT_PAGE_SIZE mark the last page, so the footer hides and no
			// further load is triggered.
			footerView.hide();
		} else {
			footerView.show();
		}
		
		// 添加数据
		activityListAdapter.addAll(tmp);
		activityListView.setFocusable(true);
		activityListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAjaxFail(String msg, String tag) {
		// Failure replies go through this class's own onAjaxError, so a failed load-more rolls page
		// and loadingMore back.
		onAjaxError(tag);
	}
	
	@Override
	public void onAjaxError(String tag) {
		if (loadingMore) {
			loadingMore = false;
			// Rolls back the increment, so the failed page is requested again when the footer next
			// appears.
			page--;
		}
		super.onAjaxError(tag);
	}

	@Override
	public void onLoadMoreClick(View v) {
		
	}

	@Override
	public void onLoadMoreAppear(View v) {
		// In this class, this call is the only path that advances the page.
		loadData(true);
	}
	
}
