/*
 * Stand-in for the map SDK's Overlay (a renderer, not served by any registry): something a MapView
 * holds on top of the map.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
