/*
 * Stand-in for the map SDK's MyLocationOverlay (a renderer, not served by any registry): marks the
 * device's position.
 */
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {

	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}
}
