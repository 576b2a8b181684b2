/*
 * Drives the detail, map, nearby, notice, about and theme screens under Robolectric against the
 * backend answers. It checks the texts the screens show, the intents they start, and the toasts
 * they raise for unknown ids or a missing position. TestSupport helpers start screens, follow the
 * next started activity, count list rows, run layout and poll until background work ends. The
 * private helpers here read text views, build id intents, find the map view and set the device
 * position.
 */
package com.selvotra.android.activitys;

import static com.selvotra.android.support.TestSupport.layout;
import static com.selvotra.android.support.TestSupport.next;
import static com.selvotra.android.support.TestSupport.rows;
import static com.selvotra.android.support.TestSupport.running;
import static com.selvotra.android.support.TestSupport.start;
import static com.selvotra.android.support.TestSupport.startApp;
import static com.selvotra.android.support.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.selvotra.android.R;
import com.selvotra.android.support.map.BMapOverlay;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * The view with the given id must be a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * These screens read the record to load from a string extra named id.
	 */
	private static Intent id(String id) {
		return new Intent().putExtra("id", id);
	}

	/** Gives the device a last known position (latitude, longitude). */
	private static void locate(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Hands the fix to the shadow location manager, so screens that read the GPS provider see
		// this position.
		shadowOf(lm).simulateLocation(location);
	}

	private static MapView map(Activity a) {
		return (MapView) a.findViewById(R.baidu.map_view);
	}

	@Test
	public void traderDetailShowsTheTraderAndItsActions() {
		// Trader 101 comes from the backend data, and its picture pager holds two pages.
		TraderDetailActivity detail = start(TraderDetailActivity.class, id("101"));
		assertEquals("海鲜酒家", text(detail, R.trader_detail.name_text));
		assertEquals("电话：0411-82000101", text(detail, R.trader_detail.phone_text));
		assertEquals("主营：餐饮美食", text(detail, R.trader_detail.class_text));
		assertEquals("区域：中山区 青泥洼桥", text(detail, R.trader_detail.area_text));
		assertEquals(2, ((ViewPager) detail.findViewById(R.trader_detail.trader_pic_pager)).getAdapter().getCount());

		// Tapping the phone row opens a confirmation dialog, and only its positive button starts
		// the ACTION_CALL intent, checked after a layout pass.
		detail.findViewById(R.trader_detail.phone_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		layout();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0411-82000101", call.getDataString());

		// The address row opens the map screen with the trader's coordinates passed as string
		// extras.
		detail.findViewById(R.trader_detail.address_layout).performClick();
		DetailMapActivity map = next(detail, DetailMapActivity.class);
		assertEquals("38.9165", map.getIntent().getStringExtra("latitude"));

		// The title's right button opens the trader's three offers, and an offer opened from that
		// list has its own right button hidden.
		detail.findViewById(R.title.right_button).performClick();
		TraderActivityListActivity offers = next(detail, TraderActivityListActivity.class);
		ListView list = (ListView) offers.findViewById(R.activity_list.activity_list);
		assertEquals(3, rows(list));
		shadowOf(list).performItemClick(0);
		ActivityDetailActivity offer = next(offers, ActivityDetailActivity.class);
		assertEquals(View.INVISIBLE, offer.findViewById(R.title.right_button).getVisibility());
	}

	@Test
	public void traderWithoutCoordinatesOrUnknown() {
		// Trader 110 has no coordinates, so the address row shows a toast instead of opening the
		// map; an unknown id shows a toast as soon as the screen starts.
		TraderDetailActivity detail = start(TraderDetailActivity.class, id("110"));
		detail.findViewById(R.trader_detail.address_layout).performClick();
		assertEquals("商户没有坐标信息", ShadowToast.getTextOfLatestToast());

		start(TraderDetailActivity.class, id("999"));
		assertEquals("商户信息不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerDetailShowsTheOfferAndOpensItsTrader() {
		// Offer 301 belongs to trader 101, which the offer screen's right button opens.
		ActivityDetailActivity detail = start(ActivityDetailActivity.class, id("301"));
		assertEquals("海鲜套餐八折", text(detail, R.activity_detail.title_text));
		assertEquals("有效期：2027-06-30", text(detail, R.activity_detail.date_text));
		assertTrue(detail.findViewById(R.activity_detail.root_view).isShown());
		detail.findViewById(R.title.right_button).performClick();
		assertEquals("101", next(detail, TraderDetailActivity.class).getIntent().getStringExtra("id"));

		start(ActivityDetailActivity.class, id("999"));
		assertEquals("优惠信息不存在", ShadowToast.getTextOfLatestToast());
	}

	private static Intent place() {
		// The destination extras the map screen reads; the coordinates travel as strings.
		return new Intent().putExtra("address", "海鲜酒家").putExtra("latitude", "38.9165").putExtra("longitude", "121.6305");
	}

	@Test
	public void detailMapDrawsTheRouteFromTheDevice() {
		// The device position set here is the start of the route.
		locate(38.90, 121.60);
		DetailMapActivity map = start(DetailMapActivity.class, place());
		// The first child of the map view is the popup naming the destination.
		assertEquals("海鲜酒家", ((TextView) map(map).getChildAt(0)).getText());
		// The right button starts the route search, and waitFor polls until the screen's
		// background work has stopped.
		map.findViewById(R.title.right_button).performClick();
		waitFor(() -> !running(map));
		Overlay route = map(map).getOverlays().get(0);
		assertTrue(route instanceof RouteOverlay);
		// Once the route is drawn the popup has been removed, leaving the map with no child views.
		assertEquals(0, map(map).getChildCount());
	}

	@Test
	public void detailMapWithoutPosition() {
		// locate is not called here, so the route search has no start point and ends with the
		// location-failure toast.
		DetailMapActivity map = start(DetailMapActivity.class, place());
		map.findViewById(R.title.right_button).performClick();
		waitFor(() -> !running(map));
		assertEquals("定位失败，请检查 定位功能是否开启，并保持网络畅通。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nearbyTradersOnTheMapAndInTheList() {
		locate(38.9001, 121.5903);
		NearbyTraderMapActivity map = start(NearbyTraderMapActivity.class, null);
		// The screen ends with two overlays; the second one, a BMapOverlay, holds the 14 nearby
		// traders, with trader 105 first.
		waitFor(() -> map(map).getOverlays().size() == 2);
		BMapOverlay overlay = (BMapOverlay) map(map).getOverlays().get(1);
		assertEquals(14, overlay.size());
		assertEquals("丽人美发", overlay.getItem(0).getTitle());
		// Tapping the first marker attaches the popup as the map's only child, and clicking the
		// popup opens that marker's trader.
		overlay.onTap(0);
		map(map).getChildAt(0).performClick();
		assertEquals("105", next(map, TraderDetailActivity.class).getIntent().getStringExtra("id"));

		// The list form of the same search shows a first page of 10 rows, with trader 105 first,
		// and its right button opens the filter screen for a result.
		map.findViewById(R.title.right_button).performClick();
		NearbyTraderListActivity list = next(map, NearbyTraderListActivity.class);
		ListView view = (ListView) list.findViewById(R.simple_list.list_view);
		assertEquals(10, rows(view));
		assertEquals("105", ((Map<?, ?>) view.getItemAtPosition(0)).get("trader_id"));
		list.findViewById(R.title.right_button).performClick();
		assertEquals(NearbyListFilterActivity.class.getName(),
				shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void nearbyKindFilterNarrowsTheOfferList() {
		// Runs start-up first, which fills the local cache before the nearby screens open.
		startApp();
		locate(38.9001, 121.5903);
		NearbyActivityListActivity list = start(NearbyActivityListActivity.class,
				new Intent().putExtra("lat", 38.9001).putExtra("lon", 121.5903));
		list.findViewById(R.title.right_button).performClick();
		// The filter is requested for a result; the test starts it by hand with the same intent
		// and later hands the result back to the list.
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		NearbyListFilterActivity filter = start(NearbyListFilterActivity.class, request);
		GridView grid = (GridView) filter.findViewById(R.nearby_list_filter.class_grid_view);
		layout();
		// Picks the fourth grid cell, which comes back as kind 4.
		grid.performItemClick(grid.getChildAt(3), 3, 3); // 美容美发
		assertEquals("美容美发", text(filter, R.nearby_list_filter.class_name_text));
		filter.findViewById(R.title.right_button).performClick();
		Intent result = shadowOf(filter).getResultIntent();
		assertEquals("4", result.getStringExtra("kind"));
		// Delivering the result reloads the list, which narrows to the single offer 307.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, result);
		waitFor(() -> !running(list));
		ListView view = (ListView) list.findViewById(R.activity_list.activity_list);
		assertEquals(1, rows(view));
		assertEquals("307", ((Map<?, ?>) view.getItemAtPosition(0)).get("activity_id"));
	}

	@Test
	public void nearbyWithoutPositionHidesTheList() {
		// With no position set, the screen shows the location-failure toast and hides its right
		// button.
		NearbyActivityMapActivity map = start(NearbyActivityMapActivity.class, null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("定位失败，请检查 定位功能是否开启，并保持网络畅通。", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, map.findViewById(R.title.right_button).getVisibility());
	}

	@Test
	public void noticesListAndDetail() {
		MoreActivity more = start(MoreActivity.class, null);
		more.findViewById(R.more.notice_layout).performClick();
		NoticeListActivity list = next(more, NoticeListActivity.class);
		ListView view = (ListView) list.findViewById(R.simple_list.list_view);
		assertEquals(10, rows(view));
		// Clicking the third row opens the third notice.
		shadowOf(view).performItemClick(2);
		NoticeDetailActivity detail = next(list, NoticeDetailActivity.class);
		assertEquals("壹卡公告第3期", text(detail, R.notice_detail.title_text));
		assertEquals("发布时间：2026-03-01", text(detail, R.notice_detail.date_text));

		// An unknown notice id shows a toast as soon as the screen starts.
		start(NoticeDetailActivity.class, id("999"));
		assertEquals("公告不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutPagesShowTheirTitles() {
		MoreActivity more = start(MoreActivity.class, null);
		// Each row of the more screen opens the about screen with the title at the same index in
		// titles.
		int[] rows = { R.more.intro_layout, R.more.rule_layout, R.more.contact_layout, R.more.partner_layout,
				R.more.kind_layout, R.more.adv_layout, R.more.use_layout, R.more.buy_layout };
		String[] titles = { "壹卡介绍", "壹卡章程", "联系我们", "合作伙伴", "壹卡种类", "壹卡优势", "壹卡用户须知", "壹卡如何购买" };
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			AboutActivity about = next(more, AboutActivity.class);
			assertEquals(titles[i], text(about, R.title.text_view));
			assertTrue(about.findViewById(R.about.bg_view).isShown());
		}
	}

	@Test
	public void themeChoiceShowsOnEveryScreen() {
		// The first theme is checked to start with; picking the third moves the check mark to it.
		ThemeSettingActivity theme = start(ThemeSettingActivity.class, null);
		GridView grid = (GridView) theme.findViewById(R.theme_setting.grid_view);
		layout();
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.theme_grid_item.check_image_view).getVisibility());
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		layout();
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.theme_grid_item.check_image_view).getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.theme_grid_item.check_image_view).getVisibility());

		// A screen started after the choice draws the third theme's background.
		MoreActivity more = start(MoreActivity.class, null);
		assertEquals(R.drawable.bg_3, shadowOf(more.findViewById(R.more.bg_view).getBackground()).getCreatedFromResId());
	}
}
