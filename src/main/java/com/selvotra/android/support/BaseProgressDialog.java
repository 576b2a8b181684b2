/*
 * A progress dialog that sets its window to the system alert type and swallows every key except
 * Home, so while BaseActivity shows it the user cannot cancel it with Back.
 */
package com.selvotra.android.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

public class BaseProgressDialog extends ProgressDialog {
	public BaseProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window type is set here and again before the window is attached.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// 拦截除Home键以外的所有按键
				return keyCode != KeyEvent.KEYCODE_HOME;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Skipping super for Back, Home and Search leaves their default handling, such as cancel
		// on Back, unrun.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_SEARCH)) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onAttachedToWindow() {
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		super.onAttachedToWindow();
	}
	
}
