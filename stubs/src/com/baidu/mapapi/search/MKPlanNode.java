/*
 * Stand-in for the map SDK's MKPlanNode (a map service, not served by any registry): an end of a
 * route search.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPlanNode {
	public GeoPoint pt;
}
