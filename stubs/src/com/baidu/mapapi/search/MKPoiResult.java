/*
 * Stand-in for the map SDK's MKPoiResult (a map service, not served by any registry): a search result
 * type that MKSearchListener names; this stand-in never returns one.
 */
package com.baidu.mapapi.search;

public class MKPoiResult {
}
