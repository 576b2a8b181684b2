/*
 * Shows a merchant's position on a Baidu map, using the address and coordinates passed as string
 * extras, with a marker whose popup opens at once. Pressing the right button starts a location
 * request. The first valid fix launches a driving-route search from the current position to the
 * merchant. When the route arrives, it replaces the marker overlay and the map pans to the route's
 * start. Pause, resume, destroy and state save or restore are forwarded to the MapView, and the
 * location client is stopped on destroy.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.selvotra.android.MainApplication;
import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.map.BMapOverlay;
import com.selvotra.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 商户位置，展示百度地图，并实现定位、规划路线
 */
public class DetailMapActivity extends BaseActivity {
    private MapView baiduMapView = null;            // 地图
    private MapController mapController;            // 地图控制器
    private BMapOverlay overlay;                    // 地图图标/弹出层

    /**
     * A new instance is created for each successful location fix.
     */
    private MKSearch mkSearch;

    /**
     * Built and configured in onCreate, and started only from the right title button.
     */
    private LocationClient locationClient = null;

    private String address;             // 商户地址
    /**
     * Degrees parsed from string extras, then scaled to integer micro-degrees for GeoPoint.
     */
    private double latitude;            // 商户纬度
    private double longitude;           // 商户经度

    @Override
    public int getContentView() {
        return R.layout.baidu_map_view;
    }

    @Override
    public String getTitleText() {
        return "商户位置";
    }

    @Override
    public String getLeftButtonText() {
        return "返回";
    }

    @Override
    public String getRightButtonText() {
        return "线路";
    }

    @Override
    protected void initView() {
        // Makes sure app.baiduMapManager exists before the map view is set up, and before
        // MKSearch.init reads it later.
        MainApplication app = (MainApplication) getApplication();
        if (app.baiduMapManager == null) {
            app.initEngineManager(getApplication());
        }

        super.initView();

        baiduMapView = (MapView) findViewById(R.baidu.map_view);
        baiduMapView.setBuiltInZoomControls(true);

        mapController = baiduMapView.getController();
        mapController.enableClick(true);
        mapController.setZoom(15);

        // Marker and popup overlay, using the icon_gcoding drawable for the merchant pin.
        overlay = new BMapOverlay(getResources().getDrawable(R.drawable.icon_gcoding), baiduMapView);

        titleRightButton.setOnClickListener(buttonClickListener);
        titleLeftButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Used by the argument-less showProgress() call while waiting for a location.
     */
    @Override
    protected String getProgressMessage() {
        return "正在定位...";
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == titleLeftButton) {
                finish();
            } else if (v == titleRightButton) {
                // Every press starts the client again and asks for a fix. The listener stops it
                // after one result, good or bad.
                locationClient.start();
                locationClient.requestLocation();
                showProgress();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on initView having already run, because mapController, overlay and baiduMapView
        // are assigned there.
        Bundle data = getIntent().getExtras();
        address = data.getString("address");              // 商户地址
        latitude = StringUtil.toDouble(data.getString("latitude"));           // 商户纬度
        longitude = StringUtil.toDouble(data.getString("longitude"));         // 商户经度

        // Example: latitude 39.915 becomes (int)(39.915 × 1e6) = 39915000.
        GeoPoint pt = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));

        OverlayItem item = new OverlayItem(pt, address, null);
        List<OverlayItem> items = new ArrayList<OverlayItem>();
        items.add(item);

        mapController.setCenter(pt);
        overlay.addItem(items);

        baiduMapView.getOverlays().add(overlay);
        baiduMapView.refresh();

        // Opens the popup for item index 0, the only item added.
        overlay.onTap(0);

        locationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
        locationClient.registerLocationListener(locationListener);        //注册监听函数

        // GPS is enabled, coordinates come back as bd09ll, and caching is disabled.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.disableCache(true);
        option.setProdName("OnlyCard");
        locationClient.setLocOption(option);
    }

    /**
     * 定位
     */
    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceivePoi(BDLocation location) {

        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A zero latitude is treated like a null location, meaning no usable fix.
            if (location != null && location.getLatitude() != 0) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();

                // Stopped right after the first usable fix so no further callbacks start a second
                // search.
                locationClient.stop();

                // The progress message switches from locating to route calculation.
                showProgress("正在计算路线...");

                // 显示从 当前位置->商户位置 的路线
                MKPlanNode start = new MKPlanNode();
                // Both plan nodes use the same micro-degree scaling as the marker position.
                start.pt = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
                MKPlanNode end = new MKPlanNode();
                end.pt = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));

                mkSearch = new MKSearch();
                // Uses the engine manager that initView ensured exists; the result comes back in
                // mkSearchListener.
                mkSearch.init(((MainApplication) getApplication()).baiduMapManager, mkSearchListener);
                mkSearch.setDrivingPolicy(0);
                mkSearch.drivingSearch(null, start, null, end);
            } else {
                locationClient.stop();
                hideProgress();
                toast("定位失败，请检查 定位功能是否开启，并保持网络畅通。");
            }
        }
    };

    private MKSearchListener mkSearchListener = new MKSearchListener() {
        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult mkDrivingRouteResult, int error) {
            // Progress is hidden before the result is checked, so it closes whether or not a route
            // was found.
            hideProgress();

            // Only a null result is reported as "route not found".
            if (mkDrivingRouteResult == null) {
                toast("未找到路线");
                return;
            }
            RouteOverlay routeOverlay = new RouteOverlay(DetailMapActivity.this, baiduMapView);

            // Only the first route of the first plan is drawn.
            routeOverlay.setData(mkDrivingRouteResult.getPlan(0).getRoute(0));
            // The popup is hidden and every overlay, including the merchant marker, is removed,
            // leaving only the route.
            overlay.hidePop(baiduMapView);
            baiduMapView.getOverlays().clear();
            baiduMapView.getOverlays().add(routeOverlay);
            mapController.animateTo(mkDrivingRouteResult.getPlan(0).getRoute(0).getStart());
            baiduMapView.refresh();
        }

        // The remaining callbacks are empty because this screen only issues driving searches.
        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult mkTransitRouteResult, int error) {

        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult mkWalkingRouteResult, int error) {

        }

        @Override
        public void onGetAddrResult(MKAddrInfo mkAddrInfo, int error) {

        }

        @Override
        public void onGetPoiResult(MKPoiResult mkPoiResult, int type, int error) {

        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult mkBusLineResult, int error) {

        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult mkSuggestionResult, int error) {

        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {

        }
    };

    @Override
    protected void onDestroy() {
        // The map view is destroyed and the location client stopped before the base class tears
        // down.
        baiduMapView.destroy();
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Lifecycle calls are passed to the MapView so it pauses and resumes its rendering along
        // with the activity.
        baiduMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        baiduMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The map view saves and restores its own state in the same bundle as the activity.
        super.onSaveInstanceState(outState);
        baiduMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        baiduMapView.onRestoreInstanceState(savedInstanceState);
    }
}
