/*
 * Splash screen that fetches startup data for the current city, handles app upgrades, rebuilds the
 * local kind, city and area tables and then opens the main screen. onCreate sends the request, and
 * onAjaxOK does the rest in order: the version check, then the table refresh, then navigation. A
 * forced upgrade shows a dialog whose only button opens the download link and finishes, returning
 * before any database work. An optional upgrade posts a notification and carries on. A failed
 * request goes to the base error path, and dismissing that error dialog finishes the activity.
 */
package com.selvotra.android.activitys;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.support.YikaDbHelper;
import com.selvotra.android.support.db.operations.BatchOperation;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.DBUtil;
import com.selvotra.android.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

public class WelcomeActivity extends BaseActivity {	
	private int firstLoad = 1;
	@Override
	protected void initView() {
		// Sets only the layout and does not call super.initView().
		setContentView(R.layout.welcome);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setProgressEnabled(false);

		Map<String, String> params = new HashMap<String, String>();
		
		// city is inherited from the base activity.
		params.put("city", city);
		params.put("app", "YIKA-ANDROID");
		
		SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		// Read from the private SETTINGS preferences, defaulting to 1 when never stored.
		firstLoad = settings.getInt("FIRST", 1);
		
		FinalHttp fh = new FinalHttp();
		// Timeout in milliseconds, so 20 seconds.
		fh.configTimeout(20000);
		fh.get("http://www.cardservice.example/service/data", AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAjaxOK(Object result, String tag) {
		super.onAjaxOK(result, tag);
		
		Map<String, Object> map = (Map<String, Object>)result;
		
		List<Map<String, Object>> kinds = (List<Map<String, Object>>)map.get("kinds");
		List<Map<String, Object>> citys = (List<Map<String, Object>>)map.get("citys");
		List<Map<String, Object>> areas = (List<Map<String, Object>>)map.get("areas");
		
		Map<String, Object> version = (Map<String, Object>)map.get("version");
		// An upgrade is offered only when the reply has a version block and compareVersion returns
		// true for current_version.
		if (version != null && AppUtil.compareVersion(String.valueOf(version.get("current_version")))) {
			final Uri uri = Uri.parse(String.valueOf(version.get("upgrade_link")));
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Prefers the stock browser, but if nothing resolves to that component, clearing it
			// lets the system pick any handler for the link.
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			if (getPackageManager().resolveActivity(intent, 0) == null) {
				intent.setComponent(null);
			}
			// A second check against force_upgrade_version decides between the blocking dialog and
			// a notification.
			if (AppUtil.compareVersion(String.valueOf(version.get("force_upgrade_version")))) {
				alert("版本升级提示", "您使用的壹卡版本过低，为了给您提供更好的服务，请您下载最新版本！", new String[] { "下载" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(intent);
						finish();
					}
				});
				// Returning here skips the table refresh and navigation, so the dialog button is
				// the only way on.
				return;
			} else {
				int icon = R.drawable.notify_small;
				CharSequence contentTitle = "壹卡升级提醒";
				CharSequence contentText = "壹卡" + version.get("current_version") + "版本已发布，点击下载！";
				
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
				
				Notification notification = new Notification(icon, contentText, System.currentTimeMillis());
				
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				// Fixed id 1, so a later notification with id 1 replaces this one.
				nm.notify(1, notification);
			}
		}

		SQLiteDatabase db = new YikaDbHelper(WelcomeActivity.this).getWritableDatabase();
		List<BatchOperation> operations = new ArrayList<BatchOperation>();
		// All three tables are emptied in their own batch first, so a missing or empty list in the
		// reply leaves that table empty.
		operations.add(new BatchOperation("t_kind", BatchOperation.DELETE, null, null, null));
		operations.add(new BatchOperation("t_city", BatchOperation.DELETE, null, null, null));
		operations.add(new BatchOperation("t_area", BatchOperation.DELETE, null, null, null));
		DBUtil.applyBatch(db, operations);
		operations.clear();

		if (kinds != null && kinds.size() > 0) {
			ContentValues cv;
			for (Map<String, Object> i : kinds) {
				cv = new ContentValues();
				// Server class_id and class_name map to kind_code and kind_name.
				cv.put("kind_code", StringUtil.from(i.get("class_id")));
				cv.put("kind_name", StringUtil.from(i.get("class_name")));
				operations.add(new BatchOperation("t_kind", BatchOperation.INSERT, cv, null, null));
			}
			DBUtil.applyBatch(db, operations);
			operations.clear();
		}
		
		if (citys != null && citys.size() > 0) {
			ContentValues cv;
			for (Map<String, Object> i : citys) {
				cv = new ContentValues();
				cv.put("city_code", StringUtil.from(i.get("area_id")));
				cv.put("city_name", StringUtil.from(i.get("area_name")));
				cv.put("city_geo", StringUtil.from(i.get("area_geo")));
				operations.add(new BatchOperation("t_city", BatchOperation.INSERT, cv, null, null));
			}
			DBUtil.applyBatch(db, operations);
			operations.clear();
		}
		
		if (areas != null && areas.size() > 0) {
			ContentValues cv;
			for (Map<String, Object> i : areas) {
				cv = new ContentValues();
				cv.put("area_code", StringUtil.from(i.get("area_id")));
				cv.put("area_name", StringUtil.from(i.get("area_name")));
				cv.put("parent_area", StringUtil.from(i.get("parent_area")));
				operations.add(new BatchOperation("t_area", BatchOperation.INSERT, cv, null, null));
				// Sub-areas are flattened into the same t_area table, each keeping its own
				// parent_area, and a missing sub_area counts as none.
				List<Map<String, Object>> subAreas = (List<Map<String, Object>>)i.get("sub_area");
				if (subAreas == null) {
					subAreas = new ArrayList<Map<String, Object>>();
				}
				for (Map<String, Object> subArea : subAreas) {
					cv = new ContentValues();
					cv.put("area_code", StringUtil.from(subArea.get("area_id")));
					cv.put("area_name", StringUtil.from(subArea.get("area_name")));
					cv.put("parent_area", StringUtil.from(subArea.get("parent_area")));
					operations.add(new BatchOperation("t_area", BatchOperation.INSERT, cv, null, null));
				}
			}
			// Top-level areas and their sub-areas are written in a single batch.
			DBUtil.applyBatch(db, operations);
			operations.clear();
		}
		
		// The database is closed before navigation, once all batches have been applied.
		db.close();

		intent(MainActivity.class, true);
	}

	@Override
	public void onAjaxFail(String error, String tag) {
		onAjaxError(tag);
	}
	
	@Override
	public void onErrorDialogClick() {
		finish();
	}
	
	@Override
	protected boolean onHomeClick() {
		finish();
		return false;
	}
}
