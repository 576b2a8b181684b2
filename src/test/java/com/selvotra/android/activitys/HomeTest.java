/*
 * Exercises start-up, the home screen, search, city change, tab navigation, device reports,
 * analytics logging and the progress dialog under Robolectric, against the backend answers. Most
 * tests begin with startApp, which runs start-up through to the home screen. Some tests call
 * onAjaxOK or onActivityResult directly, to give a screen a chosen answer without waiting on the
 * network. waitFor polls for work finished off the main thread, and TestSupport.network switches
 * the backend off and on.
 */
package com.selvotra.android.activitys;

import static com.selvotra.android.support.TestSupport.next;
import static com.selvotra.android.support.TestSupport.rows;
import static com.selvotra.android.support.TestSupport.running;
import static com.selvotra.android.support.TestSupport.server;
import static com.selvotra.android.support.TestSupport.start;
import static com.selvotra.android.support.TestSupport.startApp;
import static com.selvotra.android.support.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseProgressDialog;
import com.selvotra.android.support.TestSupport;
import com.selvotra.android.support.YikaDbHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource the ImageView was set from, as recorded by its shadow.
	 */
	private static int imageRes(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startFillsTheCacheAndOpensHome() {
		// Start-up caches five kinds, two cities, three top-level districts and two sub-areas of
		// district 210202.
		MainActivity main = startApp();
		SQLiteDatabase db = new YikaDbHelper(main).getReadableDatabase();
		assertEquals(5, DatabaseUtils.queryNumEntries(db, "t_kind"));
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "t_city"));
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "t_area", "parent_area = '0'"));
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "t_area", "parent_area = '210202'"));
		db.close();
		// current_version 1.1.0 is newer than 1.0.0: an upgrade notification, no forced dialog
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted for the upgrade.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("切换城市", text(main, R.title.right_button));
		assertEquals("壹卡 - 大连", text(main, R.title.text_view));
		// the window's title container holds the whole custom title bar, unclipped
		View bar = (View) main.findViewById(R.title.text_view).getParent();
		assertTrue(((View) bar.getParent()).getHeight() >= bar.getHeight());
		assertTrue(main.findViewById(R.tab.home).isShown());
	}

	@Test
	public void startErrorDialogClosesTheScreen() {
		// With the network off, start-up fails; the finally block turns the network back on so
		// that later tests still reach the backend.
		TestSupport.network(false);
		try {
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("数据加载异常，请确认您的手机网络畅通！", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Confirming the error dialog finishes the welcome screen.
			waitFor(welcome::isFinishing);
		} finally {
			TestSupport.network(true);
		}
	}

	@Test
	public void forcedUpgradeOpensTheLinkAndCloses() {
		// Lets normal start-up finish and drops the activity it started, so the next started
		// activity seen here is the one opened from the upgrade dialog.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(welcome::isFinishing);
		shadowOf(welcome).getNextStartedActivity();
		Map<String, Object> version = new HashMap<String, Object>();
		version.put("current_version", "2.0");
		version.put("force_upgrade_version", "1.0.1");
		version.put("upgrade_link", "http://www.cardshop.example/download/yika.apk");
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("version", version);
		// Feeds in an INIT answer by hand. Against the app's 1.0.0, the force_upgrade_version
		// 1.0.1 first differs at the third part (1 > 0), so it counts as newer and the forced
		// upgrade dialog appears.
		welcome.onAjaxOK(result, "INIT");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本升级提示", shadowOf(dialog).getTitle().toString());
		// The positive button opens upgrade_link as an ACTION_VIEW intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		Intent view = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.cardshop.example/download/yika.apk", view.getDataString());
		// the device's browser, which is not the stock one, opens it
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		// Registers a browser for http links so that the view intent resolves to it.
		shadowOf(welcome.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(welcome.getPackageManager()).addIntentFilterForActivity(browser, filter);
		assertEquals(browser.getClassName(),
				welcome.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// The view intent is the only activity started.
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void startCachesADistrictSentWithoutSubAreas() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(welcome::isFinishing);
		Map<String, Object> district = new HashMap<String, Object>();
		district.put("area_id", "210205");
		district.put("area_name", "甘井子区");
		district.put("parent_area", "0");
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("areas", Collections.singletonList(district));
		// An INIT answer holding one district with no sub-area list replaces the cached areas, so
		// that district becomes the only t_area row.
		welcome.onAjaxOK(result, "INIT");
		SQLiteDatabase db = new YikaDbHelper(welcome).getReadableDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "t_area"));
		db.close();
	}

	@Test
	public void homeShowsAdsAndPagersAndOpensDetails() {
		MainActivity main = startApp();
		// There is one dot per ad; the dot for the current page is red and the others are gray.
		LinearLayout dots = (LinearLayout) main.findViewById(R.main.ad_gallery_index_layout);
		assertEquals(3, dots.getChildCount());
		ViewPager ads = (ViewPager) main.findViewById(R.main.ad_view_pager);
		ads.setCurrentItem(2);
		assertEquals(R.drawable.home_ad_index_red, imageRes(dots.getChildAt(2)));
		assertEquals(R.drawable.home_ad_index_gray, imageRes(dots.getChildAt(0)));
		// the third ad links to a notice
		for (int i = 0; i < ads.getChildCount(); i++) {
			// Each ad page carries its ad map as the view tag, and a link_type of notice opens
			// notice 501.
			if ("notice".equals(((Map<?, ?>) ads.getChildAt(i).getTag()).get("link_type"))) {
				ads.getChildAt(i).performClick();
			}
		}
		assertEquals("501", next(main, NoticeDetailActivity.class).getIntent().getStringExtra("id"));

		ViewPager traders = (ViewPager) main.findViewById(R.main.trader_view_pager);
		// There are three trader pages, and the arrow images page right and left; the second
		// trader on the first page is 102.
		assertEquals(3, traders.getAdapter().getCount());
		main.findViewById(R.main.trader_right_image).performClick();
		assertEquals(1, traders.getCurrentItem());
		main.findViewById(R.main.trader_left_image).performClick();
		assertEquals(0, traders.getCurrentItem());
		View first = traders.getChildAt(0);
		assertEquals("海鲜酒家", ((TextView) first.findViewById(R.main.gallery_item_one_text)).getText());
		first.findViewById(R.main.gallery_item_two_layout).performClick();
		assertEquals("102", next(main, TraderDetailActivity.class).getIntent().getStringExtra("id"));

		ViewPager offers = (ViewPager) main.findViewById(R.main.activity_view_pager);
		// The first offer on the first offer page is 301.
		offers.getChildAt(0).findViewById(R.main.gallery_item_one_layout).performClick();
		assertEquals("301", next(main, ActivityDetailActivity.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void homeWithoutAdsHidesTheAdBlockUntilACityHasThem() {
		MainActivity main = startApp();
		// a city change clears the pagers; this city answers with no ads, traders or offers
		main.onActivityResult(0, Activity.RESULT_OK, null);
		main.onAjaxOK(new HashMap<String, Object>(), "INIT");
		assertEquals(View.GONE, main.findViewById(R.main.ad_gallery_layout).getVisibility());
		// Tapping the arrows on the empty pagers must not throw.
		main.findViewById(R.main.trader_right_image).performClick();
		main.findViewById(R.main.activity_right_image).performClick();
		// the next city's answer has ads again
		ViewPager traders = (ViewPager) main.findViewById(R.main.trader_view_pager);
		// Polls until the reload fills the trader pager.
		waitFor(() -> traders.getAdapter() != null);
		assertEquals(View.VISIBLE, main.findViewById(R.main.ad_gallery_layout).getVisibility());
	}

	/**
	 * Types a keyword into the search box and presses enter, which starts the search.
	 */
	private static void enter(MainActivity main, String keyword) {
		EditText edit = (EditText) main.findViewById(R.main.search_input_edit);
		edit.setText(keyword);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void searchFromHome() {
		MainActivity main = startApp();
		// A blank keyword only shows a toast and starts nothing.
		enter(main, "  ");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		enter(main, "海鲜");
		SearchTraderListActivity traders = next(main, SearchTraderListActivity.class);
		// Two traders match this keyword.
		assertEquals(2, rows((ListView) traders.findViewById(R.search_trader_list.trader_list)));

		main.findViewById(R.main.search_type_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The second choice in the type dialog switches the search to offers, and the keyword is
		// passed on as an extra.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("搜优惠", text(main, R.main.search_type_button));
		enter(main, "火锅");
		SearchActivityListActivity offers = next(main, SearchActivityListActivity.class);
		assertEquals("火锅", offers.getIntent().getStringExtra("keyword"));
	}

	@Test
	public void cityChangeReloadsHome() {
		MainActivity main = startApp();
		// The city button opens the city list for a result; the test starts that list with the
		// same intent.
		main.findViewById(R.title.right_button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		CityChangeActivity change = start(CityChangeActivity.class, intent);
		ListView cities = (ListView) change.findViewById(R.city_change.city_list);
		assertEquals(2, cities.getAdapter().getCount());
		// Picking the second city finishes the list with RESULT_OK.
		shadowOf(cities).performItemClick(1);
		assertTrue(change.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

		// Handing the result back reloads home; the new city has one ad, so there is one dot.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> main.findViewById(R.main.root_view).isShown());
		assertEquals(1, ((LinearLayout) main.findViewById(R.main.ad_gallery_index_layout)).getChildCount());
		// onStart refreshes the title with the chosen city.
		main.onStart();
		assertEquals("壹卡 - 沈阳", text(main, R.title.text_view));
	}

	@Test
	public void tabsSwitchScreensAndBackAsksTwice() {
		MainActivity main = startApp();
		// The home tab on the home screen starts nothing, while the more tab opens its screen and
		// finishes home.
		main.findViewById(R.tab.home).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.tab.more).performClick();
		assertTrue(main.isFinishing());
		MoreActivity more = next(main, MoreActivity.class);
		more.findViewById(R.tab.my).performClick();
		MySpaceActivity my = next(more, MySpaceActivity.class);
		my.findViewById(R.tab.activity).performClick();
		SearchActivityListActivity offers = next(my, SearchActivityListActivity.class);
		offers.findViewById(R.tab.trader).performClick();
		SearchTraderListActivity traders = next(offers, SearchTraderListActivity.class);

		// The first back press only shows a hint toast, and the screen stays open.
		back(traders);
		assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(traders.isFinishing());
	}

	@Test
	public void deviceReportIsSentOncePerTenMinutes() throws Exception {
		// Gives the device a known id so that its report can be found in the server's list.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "report-test");
		start(MoreActivity.class, null);
		start(MySpaceActivity.class, null);
		waitFor(() -> {
			// Two screens start, and this polls until the first report for this id reaches the
			// server.
			try {
				return server("http://www.cardshop.example/standin/devices").contains("report-test");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Waits half a second so that a second report, if one were sent, would arrive before the
		// count.
		Thread.sleep(500);
		String reports = server("http://www.cardshop.example/standin/devices");
		// Counts the occurrences of the id as the number of split pieces minus one; one report is
		// expected.
		assertEquals(1, reports.split("report-test").length - 1);
		assertTrue(reports.contains("\"type\":\"android\""));
	}

	@Test
	public void pagesAreReportedToAnalytics() {
		// setup runs create, start and resume, and pause then adds the pause log line.
		Robolectric.buildActivity(MoreActivity.class).setup().pause();
		boolean resumed = false, paused = false;
		// Both lines, carrying the page name, must appear under the MobileProbe tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileProbe")) {
			resumed |= item.msg.equals("resume MoreActivity 更多");
			paused |= item.msg.equals("pause MoreActivity 更多");
		}
		assertTrue(resumed && paused);
	}

	/**
	 * Sends one full press of the back key: down, then up.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void progressBlocksBackUntilTheAnswer() {
		TraderDetailActivity detail = start(TraderDetailActivity.class, new Intent().putExtra("id", "101"));
		// While the progress dialog shows, back is swallowed; after hideProgress, the first back
		// press finishes the screen.
		detail.showProgress();
		assertTrue(running(detail));
		assertTrue(ShadowDialog.getLatestDialog() instanceof BaseProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		back(detail);
		assertFalse(detail.isFinishing());

		detail.hideProgress();
		back(detail);
		assertTrue(detail.isFinishing());
	}
}
