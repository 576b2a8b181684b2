/*
 * Stand-in for the map SDK's MKRoutePlan (a map service, not served by any registry): one plan of
 * a route search, made of routes.
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKRoutePlan {

	private final List<MKRoute> routes;

	public MKRoutePlan(List<MKRoute> routes) {
		this.routes = routes;
	}

	public MKRoute getRoute(int index) {
		return routes.get(index);
	}
}
