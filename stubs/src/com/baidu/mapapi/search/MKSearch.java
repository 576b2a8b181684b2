/*
 * Stand-in for the map SDK's route search (a map service, not served by any registry): a driving
 * search answers later, on the main thread, with one plan holding the straight route from the
 * start node to the end node.
 */
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

import java.util.Collections;

public class MKSearch {

	private MKSearchListener listener;

	/**
	 * Fails when the manager has not been started.
	 */
	public boolean init(BMapManager manager, MKSearchListener listener) {
		if (manager == null || !manager.isStarted()) {
			return false;
		}
		this.listener = listener;
		return true;
	}

	public int setDrivingPolicy(int policy) {
		return 0;
	}

	/**
	 * Returns 0 when the search was sent, -1 without a listener or a node's point.
	 */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (listener == null || start == null || start.pt == null || end == null || end.pt == null) {
			return -1;
		}
		final MKSearchListener target = listener;
		final MKDrivingRouteResult result = new MKDrivingRouteResult(Collections.singletonList(
				new MKRoutePlan(Collections.singletonList(new MKRoute(start.pt)))));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				target.onGetDrivingRouteResult(result, 0);
			}
		});
		return 0;
	}
}
