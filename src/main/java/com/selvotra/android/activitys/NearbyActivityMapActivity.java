/*
 * Shows the user's position and nearby deals as markers on a Baidu map. onCreate starts a one-shot
 * location request. The first valid fix stops the client, marks and centres the user's position,
 * and calls loadData, whose response onAjaxOK turns into overlay markers. Tapping a marker opens
 * its detail screen by the id kept in the marker's snippet. The right title button opens the list
 * screen with the same coordinates, but only after a fix has arrived. The map view is told about
 * each lifecycle step it needs.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.support.map.BMapOverlay;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

/**
 * 附近商户使用地图方式查看
 */
public class NearbyActivityMapActivity extends BaseActivity {

    private MapView baiduMapView = null;
    private MapController mapController;
    private LocationClient locationClient = null;
    /**
     * These stay 0 until a fix arrives, and the list button checks latitude against 0 to know
     * whether one has.
     */
    private double latitude;
    private double longitude;
    /**
     * Markers collected from responses are kept in this list. The overlay is filled from it in
     * onAjaxOK.
     */
    private List<OverlayItem> items;
    private BMapOverlay overlay;

    @Override
    public int getContentView() {
        return R.layout.baidu_map_view;
    }

    @Override
    public String getTitleText() {
        return "附近优惠";
    }

    @Override
    public String getLeftButtonText() {
        return "返回";
    }

    @Override
    public String getRightButtonText() {
        return "列表";
    }

    /**
     * The request always asks for the first page of up to 50 deals around the fixed coordinates.
     * There is no paging on the map.
     */
    private void loadData() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "1");
        params.put("size", "50");
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));


        FinalHttp fh = new FinalHttp();
        fh.get("http://www.deals-service.example/service/search/nearby/activity", AppUtil.makeAjaxParams(params),
                new JSONCallBack(this, "INIT"));

    }

    @Override
    public void onAjaxStart(String tag) {
        // Replaces the location message with a loading message once the search request starts.
        showProgress("正在加载数据...");
    }

    @Override
    protected String getProgressMessage() {
        return "正在定位...";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAjaxOK(Object result, String tag) {
        super.onAjaxOK(result, tag);

        List<Map<String, Object>> list = (List<Map<String, Object>>) result;

        for (Map<String, Object> map : list) {
            // A missing coordinate becomes 0, and a row whose latitude is 0 gets no marker.
            double lat = StringUtil.toDouble(StringUtil.from(map.get("latitude"), "0"));
            double lon = StringUtil.toDouble(StringUtil.from(map.get("longitude"), "0"));
            if (lat != 0) {
                // The degrees are scaled by 1E6 into the integer GeoPoint units, so 31.2304
                // becomes 31230400. The title is used as the marker title and activity_id as its
                // snippet, which the overlay click handler reads back.
                items.add(new OverlayItem(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)),
                        StringUtil.from(map.get("activity_title")), StringUtil.from(map.get("activity_id"))));
            }
        }

        overlay.addItem(items);
        baiduMapView.getOverlays().add(overlay);
        baiduMapView.refresh();

    }

    @Override
    public void onAjaxFail(String error, String tag) {
        super.onAjaxError(tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // items must exist before the first response arrives, because onAjaxOK appends to it
        // without checking it.
        items = new ArrayList<OverlayItem>();

        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        // Asks for bd09ll coordinates, the same kind the map points here are built from.
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.disableCache(true);
        option.setProdName("OnlyCard"); // 设置产品线名称

        locationClient.setLocOption(option);
        // The client is started and a single fix requested. The listener stops the client once the
        // first result arrives, whether it is good or bad.
        locationClient.start();
        locationClient.requestLocation();

        showProgress();
    }

    @Override
    protected void initView() {
        super.initView();

        baiduMapView = (MapView) findViewById(R.baidu.map_view);

        //设置启用内置的缩放控件
        baiduMapView.setBuiltInZoomControls(true);
        // 获得MapView的控制权，可以用它控制和驱动平移和缩放
        mapController = baiduMapView.getController();
        // 启用地图点击
        mapController.enableClick(true);
        // The map starts at zoom 15 and, when cityGeo is set, centred on that city until the
        // user's fix moves it.
        mapController.setZoom(15);

        // cityGeo is split on "|" and then on ",", and only the first pair, longitude then latitude,
        // is used, scaled by 1E6 like the other points in this class.
        if(!StringUtil.isEmpty(cityGeo)) {
            String[] latlon = cityGeo.split("\\|")[0].split(",");
            if(latlon.length > 1) {
                GeoPoint p = new GeoPoint((int) (Double.parseDouble(latlon[1]) * 1E6), (int) (Double.parseDouble(latlon[0]) * 1E6));
                mapController.setCenter(p);
            }
        }

        overlay = new BMapOverlay(getResources().getDrawable(R.drawable.icon_gcoding), baiduMapView);
        overlay.setOnBMapOverLayClickListener(new BMapOverlay.OnBMapOverLayClickListener() {
            @Override
            public void onClick(OverlayItem item) {
                // Markers whose snippet is an empty string carry no id, so tapping them opens
                // nothing.
                if (item != null && !"".equals(item.getSnippet())) {
                    Bundle data = new Bundle();
                    data.putString("id", item.getSnippet());
                    intent(ActivityDetailActivity.class, data);
                }
            }
        });

        titleLeftButton.setOnClickListener(buttonClickListener);
        titleRightButton.setOnClickListener(buttonClickListener);

    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.title.left_button:
                    finish();
                    break;
                case R.title.right_button:
                    //列表
                    if(latitude != 0) {
                        Bundle data = new Bundle();
                        data.putDouble("lat", latitude);
                        data.putDouble("lon", longitude);
                        intent(NearbyActivityListActivity.class, data);
                    }
                    break;
            }
        }
    };

    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {

            // A null location or a latitude of 0 counts as a failed fix. The list button is hidden
            // so the list screen cannot be opened without coordinates.
            if (location == null || location.getLatitude() == 0) {
                locationClient.stop();
                hideProgress();
                titleRightButton.setVisibility(View.INVISIBLE);
                toast("定位失败，请检查 定位功能是否开启，并保持网络畅通。");
                return;
            }
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // The client is stopped after the first good fix, so only one fix ever triggers
            // loadData.
            locationClient.stop();
            // 显示我的位置
            MyLocationOverlay myLocationOverlay = new MyLocationOverlay(baiduMapView);
            LocationData locData = new LocationData();
            locData.latitude = latitude;
            locData.longitude = longitude;
            myLocationOverlay.setData(locData);
            baiduMapView.getOverlays().add(myLocationOverlay);
            baiduMapView.refresh();

            // 更新为当前位置
            baiduMapView.getController().animateTo(
                    new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)));

            //加载数据
            loadData();
        }

        @Override
        public void onReceivePoi(BDLocation location) {
        }
    };

    @Override
    protected void onDestroy() {
        // The location client is stopped here too, because leaving before any fix arrives would
        // otherwise leave it running.
        baiduMapView.destroy();
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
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
        super.onSaveInstanceState(outState);
        baiduMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        baiduMapView.onRestoreInstanceState(savedInstanceState);
    }

}
