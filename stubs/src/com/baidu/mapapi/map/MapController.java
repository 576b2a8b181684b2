/*
 * Stand-in for the map SDK's MapController (a renderer, not served by any registry): holds the
 * map's zoom and centre.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private float zoom;
	private GeoPoint center;

	public void enableClick(boolean enabled) {
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}
}
