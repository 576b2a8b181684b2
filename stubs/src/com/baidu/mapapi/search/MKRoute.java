/*
 * Stand-in for the map SDK's MKRoute (a map service, not served by any registry): a route, of which
 * this stand-in keeps the point it starts at.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {

	private final GeoPoint start;

	public MKRoute(GeoPoint start) {
		this.start = start;
	}

	public GeoPoint getStart() {
		return start;
	}
}
