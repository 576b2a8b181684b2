/*
 * Stand-in for the map SDK's MKDrivingRouteResult (a map service, not served by any registry): the
 * plans a driving search found.
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKDrivingRouteResult {

	private final List<MKRoutePlan> plans;

	public MKDrivingRouteResult(List<MKRoutePlan> plans) {
		this.plans = plans;
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
