/*
 * Base for the app's screens. onCreate loads the city settings and builds the window with a custom
 * title bar whose buttons and text come from overridable getters. It sends a device report when
 * more than ten minutes have passed since the stored last report time. The progress dialog and the
 * isTaskRunning flag are tied together: showProgress sets the flag, hideProgress clears it, and
 * while it is set Back and Home do nothing. The onAjax hooks, which JSONCallBack calls, show or
 * hide that progress by default. The intent overloads and finish add slide transitions, and
 * initTab wires the tab bar.
 */
package com.selvotra.android.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cnzz.mobile.android.sdk.MobileProbe;
import com.selvotra.android.R;
import com.selvotra.android.activitys.MainActivity;
import com.selvotra.android.activitys.MoreActivity;
import com.selvotra.android.activitys.MySpaceActivity;
import com.selvotra.android.activitys.SearchActivityListActivity;
import com.selvotra.android.activitys.SearchTraderListActivity;
import com.selvotra.android.util.AppUtil;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

public abstract class BaseActivity extends Activity {

	/**
	 * The window in milliseconds for the second Back press that exits when exitOnBack is on.
	 */
	private static final int BACK_EXIT_TIMEOUT = 3000;
	protected static final int DEFAULT_PAGE_SIZE = 10;
	private static final int PROGRESS_DIALOG_ID = 0;

	protected Button titleLeftButton;
	protected Button titleRightButton;
	protected TextView titleTextView;

	/**
	 * Set by showProgress and cleared by hideProgress, even when progressEnabled is false. While
	 * it is set, onKeyDown ignores Back and Home.
	 */
	private boolean isTaskRunning = false;

	protected static final int REQUEST_FLAG = 0x0001;

	private boolean backEnabled = true;
	private boolean progressEnabled = true;
	/**
	 * The time of the last Back press that showed the exit toast. Starting at 0, the first press
	 * always falls outside the timeout.
	 */
	private long exitTime = 0;
	private boolean exitOnBack = false;

	protected String cityGeo;
	protected String cityName;
	protected String city;

	/**
	 * 是否支持后退按钮直接退出程序，注意：如果是true,则返回键默认不做处理
	 * 
	 * @param exitOnBack
	 *            是
	 */
	public void setExitOnBack(boolean exitOnBack) {
		this.exitOnBack = exitOnBack;
	}

	protected boolean getTaskRunning() {
		return isTaskRunning;
	}

	public void setProgressEnabled(boolean progressEnabled) {
		this.progressEnabled = progressEnabled;
	}

	public void setBackEnabled(boolean backEnabled) {
		this.backEnabled = backEnabled;
	}

	public int getContentView() {
		return 0;
	}

	public String getLeftButtonText() {
		return null;
	}

	public String getRightButtonText() {
		return null;
	}

	public String getTitleText() {
		return null;
	}

	/**
	 * Reads the city code, name and geo string from the SETTINGS prefs, with built-in defaults
	 * when nothing has been saved yet.
	 */
	protected void initCityConfig() {
		SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		city = prefs.getString("city", "2102");
		cityName = prefs.getString("city_name", "大连");
		cityGeo = prefs.getString("city_geo", "121.593478,38.94871|12");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before initView, so an overriding initView and the title getters can already read
		// city, cityName and cityGeo.
		initCityConfig();

		initView();

		SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		long lastLogTime = prefs.getLong("last_log_time", 0);

		// The report goes out only when more than 600000 ms, ten minutes, have passed. With
		// last_log_time at 0 the first launch always reports. The new time is stored before the
		// request, so a failed request is not retried until the next window.
		if ((System.currentTimeMillis() - lastLogTime) > 600000L) {
			prefs.edit().putLong("last_log_time", System.currentTimeMillis())
					.commit();

			FinalHttp fh = new FinalHttp();
			Map<String, String> params = new HashMap<String, String>();
			params.put("id",
					Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			params.put("type", "android");
			params.put("version", Build.VERSION.RELEASE);
			params.put("brand", Build.MANUFACTURER);
			params.put("model", Build.MODEL);
			params.put("phone", AppUtil.getUserPhone(this));

			// The null callback means the response and any error are ignored.
			fh.get("https://www.cardshop.example/service/log/device",
					AppUtil.makeAjaxParams(params), null);
		}

	}

	/**
	 * initial view
	 */
	protected void initView() {
		// The custom title feature has to be requested before setContentView. Android rejects
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(getContentView());
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		titleLeftButton = (Button) findViewById(R.title.left_button);
		titleRightButton = (Button) findViewById(R.title.right_button);
		titleTextView = (TextView) findViewById(R.title.text_view);

		String text = getLeftButtonText();
		// A null text hides the button with INVISIBLE, which keeps its layout space. A null title
		// keeps whatever text the layout already holds.
		if (text == null) {
			titleLeftButton.setVisibility(View.INVISIBLE);
		} else {
			titleLeftButton.setText(text);
		}
		text = getRightButtonText();
		if (text == null) {
			titleRightButton.setVisibility(View.INVISIBLE);
		} else {
			titleRightButton.setText(text);
		}
		text = getTitleText();
		if (text != null) {
			titleTextView.setText(text);
		}
	}

	/**
	 * 设置title文字
	 * 
	 * @param text
	 */
	protected void setTitleText(String text) {
		titleTextView.setText(text);
	}

	/**
	 * The default OK handler for the error dialog. It dismisses the dialog before calling the
	 * onErrorDialogClick hook, which subclasses may override.
	 */
	protected DialogInterface.OnClickListener errorDialogClicklistener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			onErrorDialogClick();
		}

	};

	public void onErrorDialogClick() {

	}

	/**
	 * Buttons map by index: 0 positive, 1 negative, 2 neutral; entries past 2 are ignored. Every
	 * button shares one listener, which tells them apart by the which argument. With a null array
	 * the dialog has no buttons and, being non-cancelable, stays until closed in code.
	 */
	protected void alert(String title, String msg, String[] button,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		if (button != null) {
			builder.setPositiveButton(button[0], listener);
			if (button.length > 1) {
				builder.setNegativeButton(button[1], listener);
			}
			if (button.length > 2) {
				builder.setNeutralButton(button[2], listener);
			}
		}
		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.show();
	}

	/**
	 * Every end path (error, fail, OK) calls hideProgress, which clears isTaskRunning and frees
	 * the back key again.
	 */
	public void onAjaxError(String tag) {
		hideProgress();
		alert("提示", "数据加载异常，请确认您的手机网络畅通！", new String[] { "确定" },
				errorDialogClicklistener);
	}

	public void onAjaxFail(String message, String tag) {
		hideProgress();
	}

	public void onAjaxOK(Object result, String tag) {
		hideProgress();
	}

	public void onAjaxStart(String tag) {
		showProgress();
	}

	/**
	 * 显示键盘
	 */
	protected void showKeyboard() {
		View v = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && v != null) {

			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * 隐藏键盘
	 */
	protected void hideKeyboard() {
		View v = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private ProgressDialog currentProgress;

	protected String getProgressMessage() {
		return "数据加载中...";
	}

	/**
	 * Android calls this only when showDialog finds no cached dialog for the id. hideProgress
	 * removes the dialog, so the next showProgress builds a new one here and currentProgress
	 * points at it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == PROGRESS_DIALOG_ID) {
			// custom dialog
			BaseProgressDialog progressDialog = new BaseProgressDialog(this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getProgressMessage());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			dialog = progressDialog;

			currentProgress = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void showProgress(String msg) {
		isTaskRunning = true;
		if (progressEnabled) {
			// If the current dialog is visible, only its message changes. If it exists but is not
			// showing, it is removed first, so showDialog builds a fresh one through
			// onCreateDialog.
			if (currentProgress != null) {
				if (currentProgress.isShowing()) {
					currentProgress.setMessage(msg);
					return;
				} else {
					hideProgress();
				}
			}
			showDialog(PROGRESS_DIALOG_ID);
			// This relies on showDialog having run onCreateDialog synchronously and set
			// currentProgress.
			currentProgress.setMessage(msg);
		}
	}

	public void showProgress() {
		showProgress(getProgressMessage());
	}

	public void hideProgress() {
		isTaskRunning = false;
		// With progressEnabled false no dialog was ever shown, so only the flag changes.
		if (progressEnabled) {
			removeDialog(PROGRESS_DIALOG_ID);
			currentProgress = null;
		}
	}

	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returning without calling super.onKeyDown leaves the default Back handling unrun, so the
		// key is swallowed while a task runs, when backEnabled is false, or in exitOnBack mode.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (isTaskRunning)
					return result;
				if (!backEnabled)
					return result;
				if (exitOnBack) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						// Press at t shows the toast and stores t. A press at t+2000 ends the
						// process. A press at t+4000 is past the 3000 ms limit, so it shows the
						// toast again and restarts the window.
						if ((System.currentTimeMillis() - exitTime) > BACK_EXIT_TIMEOUT) {
							Toast.makeText(getApplicationContext(),
									"再按一次后退键退出程序", Toast.LENGTH_SHORT).show();
							exitTime = System.currentTimeMillis();
						} else {
							finish();
							System.exit(0);
						}
					}
					return result;
				}
			}
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				// onHomeClick returning false, or a running task, skips the default Home handling.
				if (isTaskRunning || !onHomeClick()) {
					return result;
				}
			}
			result = super.onKeyDown(keyCode, event);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * to override on home click
	 * 
	 * @return false to skip the default home key handling
	 */
	protected boolean onHomeClick() {
		return true;
	}

	protected void intent(Class<? extends Activity> targetActivity) {
		intent(targetActivity, null);
	}

	protected void intent(Class<? extends Activity> targetActivity, boolean clear) {
		intent(targetActivity, null, clear);
	}

	protected void intent(Class<? extends Activity> targetActivity, Bundle data) {
		intent(targetActivity, data, -1, false);
	}

	protected void intent(Class<? extends Activity> targetActivity, Bundle data,
			boolean clear) {
		intent(targetActivity, data, -1, clear);
	}

	protected void intent(Class<? extends Activity> targetActivity, Bundle data,
			int request) {
		intent(targetActivity, data, request, false);
	}

	/**
	 * A request of -1 or less starts without expecting a result. With clear, CLEAR_TOP is set and
	 * this screen closes through super.finish, so the reverse slide from the finish override is
	 * not applied and the forward slide set just before stays.
	 */
	protected void intent(Class<? extends Activity> targetActivity, Bundle data,
			int request, boolean clear) {
		hideKeyboard();
		Intent i = new Intent(this, targetActivity);
		if (data != null) {
			i.putExtras(data);
		}
		if (clear) {
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (request > -1) {
			startActivityForResult(i, request);
		} else {
			startActivity(i);
		}
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		if (clear)
			super.finish();
	}

	/**
	 * Every call to finish on these screens plays the reverse of the slide used when opening one.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	protected int getBackgroundView() {
		return 0;
	}

	/**
	 * 初始化背景图片
	 */
	protected void initBackground() {
		// A getBackgroundView of 0 means no background is applied. The bg_index pref holds a
		// drawable resource id, defaulting to bg_1. Because this runs in onStart, a background
		// changed elsewhere shows when the screen returns.
		int viewId = getBackgroundView();
		if(viewId != 0) {
    		SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
    		int bg = prefs.getInt("bg_index", R.drawable.bg_1);
    		findViewById(viewId).setBackgroundResource(bg);

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		initBackground();
	}
	
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			// Tabs without an activity tag show a "coming soon" toast. Tagged tabs open their
			// screen with clear, so this screen finishes.
			if(v.getTag() == null) {
				toast("功能正在建设中，敬请期待...");
			} else {
				intent((Class<? extends Activity>) v.getTag(),true);
			}
		}
	};
	
	/**
	 * The layout must contain all five tab ids, because findViewById's result is used without a
	 * null check. The current tab is highlighted and gets no click listener, so tapping it does
	 * nothing.
	 */
	protected void initTab(int current) {
		findViewById(current).setBackgroundResource(R.color.tab_select_color);
		SparseArray<Class<? extends Activity>> tabs = new SparseArray<Class<? extends Activity>>();
		tabs.append(R.tab.home, MainActivity.class);
		tabs.append(R.tab.trader, SearchTraderListActivity.class);
		tabs.append(R.tab.activity, SearchActivityListActivity.class);
		tabs.append(R.tab.my, MySpaceActivity.class);
		tabs.append(R.tab.more, MoreActivity.class);
		int id;
		for(int i=0; i<tabs.size(); i++) {
			id = tabs.keyAt(i);
			findViewById(id).setTag(tabs.valueAt(i));
			if(id != current) {
				findViewById(id).setOnClickListener(tabClickListener);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics page name is getTitleText, so screens that leave it null report a null
		// name.
		MobileProbe.onResume(this, getTitleText());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobileProbe.onPause(this, getTitleText());
	}

}
