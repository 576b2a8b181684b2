/*
 * Lists traders matching a keyword and filters, one page at a time, from a search service.
 * loadData posts the city, page, keyword and filters. onAjaxOK replaces the list on a fresh load
 * or appends on a load-more, and shows the footer only after a full page. When the footer appears,
 * the next page is requested. The filter button brings new filters back through onActivityResult
 * for a reload from page 1, and the map button hands the loaded traders' coordinates to
 * SearchMapActivity. page and loadingMore carry state across these steps, and onAjaxError rolls
 * them back when a load-more fails.
 */
package com.selvotra.android.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvotra.android.R;
import com.selvotra.android.adapters.TraderListAdapter;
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
 * 商户搜索列表页面
 */
public class SearchTraderListActivity extends BaseActivity implements LoadMoreFooterView.LoadMoreFooterViewListener {
	
	private ListView traderListView;				// 商户列表
	private TraderListAdapter traderListAdapter;	// 商户列表适配器
	
	private LoadMoreFooterView footerView;			// 底部视图
	
	private String keyword = null;					// 关键词
	private String kind = null;						// 商户分类
	private String area = null;						// 商圈
	private String busi = null;						// 商业行政区
	/**
	 * One-based; it moves up only for a load-more and back down when that load-more fails.
	 */
	private int page = 1;							// 当前页码
	/**
	 * Set while a load-more request is outstanding, so onAjaxOK appends instead of replacing and
	 * onAjaxError knows to undo the page increment.
	 */
	private boolean loadingMore = false;			// 是否正在加载更多
	
	@Override
	public int getContentView() {
		return R.layout.search_trader_list;
	}

	@Override
	public String getTitleText() {
		return "签约商户";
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
		return R.search_trader_list.bg_view;
	}
	
	@Override
	protected void initView() {
		super.initView();
		setExitOnBack(true);
		initTab(R.tab.trader);
		
		traderListView = (ListView)findViewById(R.search_trader_list.trader_list);
		footerView = new LoadMoreFooterView(this);
		footerView.getFooterView().setBackgroundResource(R.color.search_list_color);
		footerView.bind(traderListView);
		footerView.hide();
		
		traderListAdapter = new TraderListAdapter(this);
		traderListView.setAdapter(traderListAdapter);
		// Stays hidden until onAjaxOK has rows to show.
		traderListView.setVisibility(View.INVISIBLE);
		traderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long row) {
				Map<String, Object> map = traderListAdapter.getItem(pos);
				Bundle params = new Bundle();
				params.putString("id", StringUtil.from(map.get("trader_id")));
				intent(TraderDetailActivity.class, params);
			}
		});
		
		titleLeftButton.setOnClickListener(buttonClickListener);
		titleRightButton.setOnClickListener(buttonClickListener);
	}
	
	/**
	 * 设置事件监听
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == titleLeftButton) {
				Bundle param = new Bundle();
				param.putString("kind", kind);
				param.putString("area", area);
				param.putString("busi", busi);
				// The filter result comes back through onActivityResult under REQUEST_FLAG.
				intent(SearchListFilterActivity.class, param, REQUEST_FLAG);
			} else if (v == titleRightButton) {
				Bundle param = new Bundle();
				List<Map<String, Object>> tradeList = traderListAdapter.getData();
				if (tradeList == null || tradeList.size() == 0) {
					toast("还没有商户信息哦~");
					return;
				}
				// Rows with no latitude are left out. Each kept row becomes an extra keyed by
				// trader_id, holding name, latitude and longitude in the first three slots that
				// SearchMapActivity reads. No "type" extra is added, so markers there open
				// TraderDetailActivity. If no row has a latitude the bundle is empty, and the map
				// shows its no-coordinates toast.
				for (Map<String, Object> map : tradeList) {
					if (map.get("latitude") != null && !"".equals(map.get("latitude"))) {
						String[] tmp = new String[4];
						tmp[0] = StringUtil.from(map.get("trader_name"));
						tmp[1] = StringUtil.from(map.get("latitude"));
						tmp[2] = StringUtil.from(map.get("longitude"));
						param.putStringArray(StringUtil.from(map.get("trader_id")), tmp);
					}
				}
				intent(SearchMapActivity.class, param);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK reply reloads from page 1, and a reply without extras keeps the current
		// filters.
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				kind = bundle.getString("kind");
				busi = bundle.getString("busi");
				area = bundle.getString("area");
			}
			
			// 重新加载数据
			loadData(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle params = getIntent().getExtras();
		if (params != null) {
			keyword = params.getString("keyword");
			kind = params.getString("kind");
			busi = params.getString("busi");
			area = params.getString("area");
		}
		
		loadData(false);
	}
	
	/**
	 * 加载数据
	 * @param more 是否是加载更多
	 */
	private void loadData(boolean more) {
		// A call made while another request runs is dropped, not queued.
		if (this.getTaskRunning()) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("city", city);
		// Only a load-more with none pending advances the page and skips the progress indicator.
		// Any other call restarts at page 1 with the indicator shown.
		if (more && loadingMore == false) {
			setProgressEnabled(false);
			page++;
			loadingMore = true;
		} else {
			setProgressEnabled(true);
			page = 1;
		}
		params.put("page", StringUtil.from(page, "1"));
		params.put("kind", kind);
		params.put("keyword", keyword);
		params.put("area", area);
		params.put("busi", busi);
		
		FinalHttp fh = new FinalHttp();
		fh.post("http://www.shop-service.example/service/search/trader", AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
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
			traderListAdapter.clear();
			traderListView.scrollTo(0, 0);
			
			// 判断是否有数据
			if (tmp == null || tmp.size() == 0) {
				traderListAdapter.clear();
				footerView.hide();
				traderListView.setFocusable(false);
				traderListView.setVisibility(View.GONE);
				
				toast("没有找到商户信息");
				return;
			}
		}
		
		// 重置页脚状态
		if (tmp.size() < DEFAULT_PAGE_SIZE) {
			// A short page means the last one. If DEFAULT_PAGE_SIZE were 10, 7 rows would hide the
			// footer so it cannot trigger another load, while 10 rows would show it.
			footerView.hide();
		} else {
			footerView.show();
		}
		
		// 添加数据
		traderListAdapter.addAll(tmp);
		traderListView.setFocusable(true);
		traderListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAjaxFail(String msg, String tag) {
		// A failure reply goes through this class's onAjaxError, so a failed load-more rolls the
		// page counter back.
		onAjaxError(tag);
	}
	
	@Override
	public void onAjaxError(String tag) {
		if (loadingMore) {
			loadingMore = false;
			// Undoes the increment made in loadData. For example, a failed request for page 3
			// leaves page at 2, so the next footer appearance asks for page 3 again.
			page--;
		}
		super.onAjaxError(tag);
	}

	@Override
	public void onLoadMoreClick(View v) {
		
	}

	@Override
	public void onLoadMoreAppear(View v) {
		// Reached when the footer reports that it has appeared; loadData ignores the call while a
		// request is running.
		loadData(true);
	}
	
}
