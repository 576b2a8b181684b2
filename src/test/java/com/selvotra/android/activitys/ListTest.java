package com.selvotra.android.activitys;

import static com.selvotra.android.support.TestSupport.layout;
import static com.selvotra.android.support.TestSupport.next;
import static com.selvotra.android.support.TestSupport.rows;
import static com.selvotra.android.support.TestSupport.running;
import static com.selvotra.android.support.TestSupport.start;
import static com.selvotra.android.support.TestSupport.startApp;
import static com.selvotra.android.support.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.TestSupport;
import com.selvotra.android.support.map.BMapOverlay;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

	/** Scrolls the last row to the top, which shows the footer and loads the next page. */
	static void scrollToEnd(BaseActivity activity, ListView list) {
		list.setSelection(list.getAdapter().getCount() - 2);
		layout();
		waitFor(() -> !running(activity));
	}

	static Intent keyword(String keyword) {
		return new Intent().putExtra("keyword", keyword);
	}

	@Test
	public void traderSearchPagesAndOpensTheTrader() {
		SearchTraderListActivity list = start(SearchTraderListActivity.class, null);
		ListView view = (ListView) list.findViewById(R.search_trader_list.trader_list);
		assertEquals(10, rows(view));
		scrollToEnd(list, view);
		assertEquals(14, rows(view));
		list.onLoadMoreAppear(null);
		waitFor(() -> !running(list));
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
		assertEquals(14, rows(view));

		shadowOf(view).performItemClick(13);
		assertEquals("114", next(list, TraderDetailActivity.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void traderSearchByKeywordAndNothingFound() {
		SearchTraderListActivity list = start(SearchTraderListActivity.class, keyword("海鲜"));
		ListView view = (ListView) list.findViewById(R.search_trader_list.trader_list);
		assertEquals(2, rows(view));
		assertEquals("海鲜酒家", ((Map<?, ?>) view.getItemAtPosition(0)).get("trader_name"));
		assertEquals("渔港海鲜", ((Map<?, ?>) view.getItemAtPosition(1)).get("trader_name"));

		start(SearchTraderListActivity.class, keyword("没有这家"));
		assertEquals("没有找到商户信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedLoadMoreAsksForTheSamePageAgain() {
		NoticeListActivity list = start(NoticeListActivity.class, null);
		ListView view = (ListView) list.findViewById(R.simple_list.list_view);
		assertEquals(10, rows(view));
		TestSupport.network(false);
		try {
			scrollToEnd(list, view);
		} finally {
			TestSupport.network(true);
		}
		assertEquals(10, rows(view));
		list.onLoadMoreAppear(null);
		waitFor(() -> !running(list));
		assertEquals(12, rows(view));
	}

	@Test
	public void offerSearchPagesAndOpensTheOffer() {
		SearchActivityListActivity list = start(SearchActivityListActivity.class, null);
		ListView view = (ListView) list.findViewById(R.search_activity_list.activity_list);
		assertEquals(10, rows(view));
		scrollToEnd(list, view);
		assertEquals(12, rows(view));
		shadowOf(view).performItemClick(0);
		assertEquals("301", next(list, ActivityDetailActivity.class).getIntent().getStringExtra("id"));

		start(SearchActivityListActivity.class, keyword("没有这种优惠"));
		assertEquals("没有找到优惠信息", ShadowToast.getTextOfLatestToast());
	}

	private static void tap(Activity screen, int gridId, int position) {
		GridView grid = (GridView) screen.findViewById(gridId);
		layout();
		View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
		grid.performItemClick(child, position, position);
	}

	private static int cells(Activity screen, int gridId) {
		return ((GridView) screen.findViewById(gridId)).getAdapter().getCount();
	}

	@Test
	public void filterNarrowsTheTraderList() {
		startApp();
		SearchTraderListActivity list = start(SearchTraderListActivity.class, null);
		list.findViewById(R.title.left_button).performClick();
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		SearchListFilterActivity filter = start(SearchListFilterActivity.class, request);
		assertEquals(5, cells(filter, R.search_list_filter.class_grid_view));
		assertEquals(3, cells(filter, R.search_list_filter.area_grid_view));

		tap(filter, R.search_list_filter.class_grid_view, 0); // 餐饮美食
		filter.findViewById(R.search_list_filter.area_layout).performClick();
		tap(filter, R.search_list_filter.area_grid_view, 0); // 中山区
		tap(filter, R.search_list_filter.area_grid_view, 2); // 沙河口区
		filter.findViewById(R.search_list_filter.busi_layout).performClick();
		assertEquals(4, cells(filter, R.search_list_filter.busi_grid_view));
		filter.findViewById(R.search_list_filter.area_layout).performClick();
		tap(filter, R.search_list_filter.area_grid_view, 2); // 沙河口区 again: its business areas go
		filter.findViewById(R.search_list_filter.busi_layout).performClick();
		assertEquals(2, cells(filter, R.search_list_filter.busi_grid_view));
		tap(filter, R.search_list_filter.busi_grid_view, 0); // 青泥洼桥
		assertEquals("青泥洼桥", ((TextView) filter.findViewById(R.search_list_filter.busi_name_text)).getText());

		filter.findViewById(R.title.right_button).performClick();
		Intent result = shadowOf(filter).getResultIntent();
		assertEquals("1", result.getStringExtra("kind"));
		assertEquals("210202", result.getStringExtra("area"));
		assertEquals("21020201", result.getStringExtra("busi"));

		shadowOf(list).receiveResult(request, Activity.RESULT_OK, result);
		waitFor(() -> !running(list));
		ListView view = (ListView) list.findViewById(R.search_trader_list.trader_list);
		assertEquals(1, rows(view));
		assertEquals("101", ((Map<?, ?>) view.getItemAtPosition(0)).get("trader_id"));
	}

	@Test
	public void filterShowsTheCodesItWasGiven() {
		startApp();
		Bundle codes = new Bundle();
		codes.putString("kind", "1,3");
		codes.putString("area", "210204");
		codes.putString("busi", "21020402");
		SearchListFilterActivity filter = start(SearchListFilterActivity.class, new Intent().putExtras(codes));
		assertEquals("餐饮美食,购物商场", ((TextView) filter.findViewById(R.search_list_filter.class_name_text)).getText());
		assertEquals("沙河口区", ((TextView) filter.findViewById(R.search_list_filter.area_name_text)).getText());
		assertEquals("星海湾", ((TextView) filter.findViewById(R.search_list_filter.busi_name_text)).getText());
	}

	@Test
	public void searchMapShowsTheListedRows() {
		SearchTraderListActivity list = start(SearchTraderListActivity.class, null);
		list.findViewById(R.title.right_button).performClick();
		SearchMapActivity map = next(list, SearchMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.baidu.map_view);
		BMapOverlay overlay = (BMapOverlay) mapView.getOverlays().get(0);
		assertEquals(9, overlay.size()); // 川味小馆 has no coordinates
		overlay.onTap(0);
		View pop = mapView.getChildAt(0);
		String id = overlay.getItem(0).getSnippet();
		assertEquals(overlay.getItem(0).getTitle(), ((TextView) pop).getText());
		pop.performClick();
		assertEquals(id, next(map, TraderDetailActivity.class).getIntent().getStringExtra("id"));

		SearchActivityListActivity empty = start(SearchActivityListActivity.class, keyword("没有这种优惠"));
		empty.findViewById(R.title.right_button).performClick();
		assertEquals("还没有优惠信息哦~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(empty).getNextStartedActivity());
	}
}
