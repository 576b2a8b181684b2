/*
 * Stand-in for the map SDK's engine manager (a map service, not served by any registry): the map
 * screens and route search need one that has been started.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private boolean started;

	public BMapManager(Context context) {
	}

	public boolean start() {
		started = true;
		return true;
	}

	public boolean isStarted() {
		return started;
	}
}
