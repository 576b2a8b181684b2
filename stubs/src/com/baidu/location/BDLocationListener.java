/*
 * Stand-in for the location SDK's BDLocationListener (a device service, not served by any
 * registry): receives the fixes of LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
