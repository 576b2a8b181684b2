/*
 * Stand-in for the location SDK's LocationClientOption (a device service, not served by any
 * registry): the options of a LocationClient; this stand-in reads the last known fix whatever
 * they say.
 */
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void disableCache(boolean disable) {
	}

	public void setProdName(String prodName) {
	}
}
