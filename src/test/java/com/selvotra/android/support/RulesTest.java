package com.selvotra.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.selvotra.android.R;
import com.selvotra.android.activitys.NoticeListActivity;
import com.selvotra.android.support.db.operations.BatchOperation;
import com.selvotra.android.support.db.operations.QueryOperation;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.DBUtil;
import com.selvotra.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** Records which ajax hook JSONCallBack called. */
	static class Recorder extends BaseActivity {
		String call;

		@Override
		public void onAjaxOK(Object result, String tag) {
			call = "OK " + result + " " + tag;
		}

		@Override
		public void onAjaxFail(String message, String tag) {
			call = "FAIL " + message + " " + tag;
		}

		@Override
		public void onAjaxError(String tag) {
			call = "ERROR " + tag;
		}
	}

	private static String route(String body) {
		Recorder recorder = new Recorder();
		new JSONCallBack(recorder, "T").onSuccess(body);
		return recorder.call;
	}

	@Test
	public void jsonRepliesAreRoutedByStatus() {
		assertEquals("OK [1, 2] T", route("{\"status\":\"OK\",\"result\":[1,2]}"));
		assertEquals("FAIL missing parameter city T", route("{\"status\":\"FAIL\",\"result\":\"missing parameter city\"}"));
		assertEquals("ERROR T", route("{\"status\":\"MAYBE\",\"result\":1}"));
		assertEquals("ERROR T", route("{\"result\":1}"));
		assertEquals("ERROR T", route("<html>"));
		Recorder recorder = new Recorder();
		new JSONCallBack(recorder, "T").onFailure(new Exception(), "down");
		assertEquals("ERROR T", recorder.call);
		new JSONCallBack().onSuccess("{\"status\":\"OK\"}");
	}

	@Test
	public void failReplyOnLoadMoreAsksForTheSamePageAgain() {
		NoticeListActivity list = TestSupport.start(NoticeListActivity.class, null);
		ListView view = (ListView) list.findViewById(R.simple_list.list_view);
		list.city = "9999"; // the server answers FAIL for an unknown city
		list.onLoadMoreAppear(null);
		TestSupport.waitFor(() -> !list.getTaskRunning());
		assertEquals(10, TestSupport.rows(view));
		list.city = "2102";
		list.onLoadMoreAppear(null);
		TestSupport.waitFor(() -> !list.getTaskRunning());
		assertEquals(12, TestSupport.rows(view));
	}

	@Test
	public void stringRules() {
		assertEquals("", StringUtil.from(null));
		assertEquals("12", StringUtil.from(12));
		assertEquals("0", StringUtil.from("", "0"));
		assertEquals("0", StringUtil.from(null, "0"));
		assertEquals("x", StringUtil.from("x", "0"));
		assertEquals(38.5, StringUtil.toDouble("38.5"), 0);
		assertEquals(0, StringUtil.toDouble(""), 0);
		assertEquals(0, StringUtil.toDouble("north"), 0);
	}

	@Test
	public void versionsCompareNumberByNumber() {
		// the manifest's versionName is 1.0.0
		assertTrue(AppUtil.compareVersion("1.0.1"));
		assertTrue(AppUtil.compareVersion("1.10"));
		assertTrue(AppUtil.compareVersion("2"));
		assertFalse(AppUtil.compareVersion("1.0.0"));
		assertFalse(AppUtil.compareVersion("1.0"));
		assertFalse(AppUtil.compareVersion("0.9.9"));
		assertFalse(AppUtil.compareVersion("null"));
	}

	@Test
	public void unsetParametersAreLeftOut() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("city", "2102");
		params.put("kind", null);
		params.put("keyword", "海鲜");
		assertEquals("city=2102&keyword=%E6%B5%B7%E9%B2%9C", AppUtil.makeAjaxParams(params).getParamString());
	}

	@Test
	public void cacheUpgradeRebuildsTheTablesEmpty() {
		YikaDbHelper helper = new YikaDbHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("kind_code", "1");
		db.insert("t_kind", null, cv);
		helper.onUpgrade(db, 1, 2);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "t_kind"));
		db.close();
	}

	@Test
	public void batchesRunInOneTransaction() {
		SQLiteDatabase db = new YikaDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		List<BatchOperation> ops = new ArrayList<BatchOperation>();
		for (String[] area : new String[][] { { "1", "0" }, { "11", "1" }, { "12", "1" }, { "2", "0" } }) {
			ContentValues cv = new ContentValues();
			cv.put("area_code", area[0]);
			cv.put("area_name", "a" + area[0]);
			cv.put("parent_area", area[1]);
			ops.add(new BatchOperation("t_area", 1, cv, null, null));
		}
		DBUtil.applyBatch(db, ops);

		QueryOperation q = new QueryOperation();
		q.setTable("t_area");
		q.setColumns(new String[] { "area_code" });
		q.setWhere("parent_area = ?");
		q.setWhereArgs(new String[] { "1" });
		List<Map<String, String>> rows = DBUtil.getListMap(db, q);
		assertEquals(2, rows.size());
		rows.get(0).put("checked", "1");

		ContentValues bad = new ContentValues();
		bad.put("no_such_column", "x");
		List<BatchOperation> failing = Arrays.asList(
				new BatchOperation("t_area", 3, null, "parent_area = ?", new String[] { "1" }),
				new BatchOperation("t_area", 1, bad, null, null));
		try {
			DBUtil.applyBatch(db, failing);
		} catch (RuntimeException expected) {
			// the whole batch is rolled back
		}
		assertEquals(4, DatabaseUtils.queryNumEntries(db, "t_area"));

		DBUtil.applyBatch(db, Arrays.asList(new BatchOperation("t_area", 3, null, null, null)));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "t_area"));
		db.close();
	}
}
