package com.selvotra.android;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.BMapManager;

/**
 * Holds the map engine shared by the map screens; created once when the application starts.
 */
public class MainApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static MainApplication instance;

	public BMapManager baiduMapManager = null;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initEngineManager(this);
	}

	/**
	 * Creates and starts the map manager; the map screens and route search go through it.
	 */
	public void initEngineManager(Context context) {
		// Map screens read baiduMapManager; it stays null until onCreate has run this.
		baiduMapManager = new BMapManager(context);
		baiduMapManager.start();
	}
}
