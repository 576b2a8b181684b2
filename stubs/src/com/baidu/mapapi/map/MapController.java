/*
 * Stand-in for the map SDK's MapController (a renderer, not served by any registry): the stand-in
 * draws no map, so zoom and centre change nothing.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	public void enableClick(boolean enabled) {
	}

	public void setZoom(float zoom) {
	}

	public void setCenter(GeoPoint center) {
	}

	public void animateTo(GeoPoint point) {
	}
}
