/*
 * Stand-in for the map SDK's LocationData (a renderer, not served by any registry): the device's
 * position for MyLocationOverlay.
 */
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
}
