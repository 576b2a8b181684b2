/*
 * Locates the user with the Baidu location client, centres a Baidu map on that fix, and plots the
 * nearby traders returned for a single request of fifty as tappable markers. onCreate starts a
 * location request and shows progress. The listener stores the fix, stops the client, adds a
 * my-location overlay and calls loadData. onAjaxOK turns the JSON response into overlay items. The
 * latitude and longitude fields are shared by the listener, loadData and the right title button,
 * which opens the list screen only after a fix has been stored. The activity forwards its
 * lifecycle calls to the map view.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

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
import com.selvotra.android.support.map.BMapOverlay.OnBMapOverLayClickListener;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

public class NearbyTraderMapActivity extends BaseActivity {

  private MapView baiduMapView = null;
  private MapController mapController;
  /**
   * The single marker overlay, built in initView and filled in onAjaxOK. Tapping a marker opens
   * trader detail, using the marker's snippet as the id.
   */
  private BMapOverlay overlay;

  private LocationClient locationClient = null;

  /**
   * Zero until the location listener receives a valid fix; the right button tests latitude != 0 to
   * tell whether a fix exists.
   */
  private double latitude, longitude;

  private OnClickListener buttonClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.title.left_button:
          finish();
          break;
        case R.title.right_button:
          // Until a fix arrives latitude is 0, so the list button does nothing. A failed fix hides
          // the button as well.
          if (latitude != 0) {
            Bundle data = new Bundle();
            data.putDouble("lat", latitude);
            data.putDouble("lon", longitude);
            intent(NearbyTraderListActivity.class, data);
          }
          break;
        default:
          break;
      }
    }
  };

  /**
   * Markers built from the response; created in onCreate before any request can finish.
   */
  private List<OverlayItem> items;

  @Override
  public int getContentView() {
    return R.layout.baidu_map_view;
  }

  @Override
  public String getTitleText() {
    return "附近商户";
  }

  @Override
  public String getLeftButtonText() {
    return "返回";
  }

  @Override
  public String getRightButtonText() {
    return "列表";
  }

  private void loadData() {
    Map<String, String> params = new HashMap<String, String>();
    // One fixed page of 50 with no paging. Unlike the list screen, no kind filter is sent.
    params.put("page", "1");
    params.put("size", "50");
    params.put("lat", String.valueOf(latitude));
    params.put("lon", String.valueOf(longitude));

    new FinalHttp().get("http://www.cardshop.example/service/search/nearby/trader",
      AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
  }

  @Override
  public void onAjaxStart(String tag) {
    // Does not call super; it shows a data-loading message once the trader request starts, after
    // locating has finished.
    showProgress("正在加载数据...");
  }

  @Override
  protected String getProgressMessage() {
    return "正在定位...";
  }

  @Override
  public void onAjaxOK(Object result, String tag) {
    super.onAjaxOK(result, tag);

    List<Map<String, Object>> list = (List<Map<String, Object>>) result;

    double lat, lon;

    // Coordinates may arrive in any form StringUtil.from accepts, and missing ones default to "0".
    // Rows with latitude 0 are skipped. Points are stored in microdegrees, so latitude 30.5 and
    // longitude 120.25 become GeoPoint(30500000, 120250000). The title holds the trader name and
    // the snippet holds the trader id, which the click listener reads.
    for (Map<String, Object> map : list) {
      lat = StringUtil.toDouble(StringUtil.from(map.get("latitude"), "0"));
      lon = StringUtil.toDouble(StringUtil.from(map.get("longitude"), "0"));

      if (lat != 0) {
        items.add(new OverlayItem(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), StringUtil
          .from(map.get("trader_name")), StringUtil.from(map.get("trader_id"))));
      }
    }

    // Adds the whole batch to the overlay, attaches the overlay to the map, and redraws.
    overlay.addItem(items);
    baiduMapView.getOverlays().add(overlay);
    baiduMapView.refresh();
  }

  @Override
  public void onAjaxFail(String message, String tag) {
    // Goes straight to the base error handling, because this screen has no paging state to roll
    // back.
    super.onAjaxError(tag);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    items = new ArrayList<OverlayItem>();

    locationClient = new LocationClient(getApplicationContext());
    locationClient.registerLocationListener(locationListener);
    LocationClientOption option = new LocationClientOption();
    option.setOpenGps(true);
    // Requests coordinates in Baidu's bd09ll latitude/longitude system, matching the map view.
    option.setCoorType("bd09ll");
    option.disableCache(true);
    option.setProdName("OnlyCard");

    locationClient.setLocOption(option);
    locationClient.start();
    // The listener stops the client after the first result, whether valid or not, so each screen
    // uses one fix.
    locationClient.requestLocation();

    // The listener hides this progress on a failed fix; otherwise the trader request's callbacks
    // take over.
    showProgress();
  }

  @Override
  protected void initView() {
    super.initView();

    baiduMapView = (MapView) findViewById(R.baidu.map_view);
    baiduMapView.setBuiltInZoomControls(true);

    mapController = baiduMapView.getController();
    mapController.enableClick(true);
    mapController.setZoom(15);

    // cityGeo holds "lon,lat" pairs separated by "|"; only the first pair is used, and only when
    // it has both parts.
    if (!StringUtil.isEmpty(cityGeo)) {
      String[] latlon = cityGeo.split("\\|")[0].split(",");

      // A pair without a comma leaves the map at its default centre until the fix animates it.
      if (latlon.length > 1) {
        // Scaled by 1E6 like the trader markers and the user fix.
        GeoPoint p = new GeoPoint((int) (Double.parseDouble(latlon[1]) * 1E6), (int) (Double
          .parseDouble(latlon[0]) * 1E6));
        mapController.setCenter(p);
      }
    }

    overlay = new BMapOverlay(getResources().getDrawable(R.drawable.icon_gcoding), baiduMapView);

    overlay.setOnBMapOverLayClickListener(new OnBMapOverLayClickListener() {

      @Override
      public void onClick(OverlayItem item) {
        // Every marker gets a snippet taken from trader_id, so an empty snippet means no id and
        // the tap is ignored.
        if (item != null && !"".equals(item.getSnippet())) {
          Bundle data = new Bundle();
          data.putString("id", item.getSnippet());
          intent(TraderDetailActivity.class, data);
        }
      }
    });

    titleLeftButton.setOnClickListener(buttonClickListener);
    titleRightButton.setOnClickListener(buttonClickListener);
  }

  @Override
  protected void onDestroy() {
    baiduMapView.destroy();
    // Stops the client here too, in case the screen closes before any fix arrives.
    if (locationClient != null) {
      locationClient.stop();
    }

    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Forwards pause and resume to the map view before the activity's own handling.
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
    // The map view saves its state into the same bundle the activity uses, and restores it from
    // there below.
    baiduMapView.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    baiduMapView.onRestoreInstanceState(savedInstanceState);
  }

  private BDLocationListener locationListener = new BDLocationListener() {

    @Override
    public void onReceivePoi(BDLocation location) {}

    @Override
    public void onReceiveLocation(BDLocation location) {
      // A null location or a latitude of 0 counts as a failure. The client stops, progress hides,
      // and the list button is hidden so the list screen can never open without coordinates, then
      // a toast is shown.
      if (location == null || location.getLatitude() == 0) {
        locationClient.stop();
        hideProgress();
        titleRightButton.setVisibility(View.INVISIBLE);
        toast("定位失败，请检查 定位功能是否开启，并保持网络畅通。");
        return;
      }

      latitude = location.getLatitude();
      longitude = location.getLongitude();
      locationClient.stop();

      MyLocationOverlay myLocationOverlay = new MyLocationOverlay(baiduMapView);
      LocationData locData = new LocationData();
      locData.latitude = latitude;
      locData.longitude = longitude;
      myLocationOverlay.setData(locData);
      baiduMapView.getOverlays().add(myLocationOverlay);
      baiduMapView.refresh();
      // Uses the same 1e6 scaling as the markers, so latitude 30.5 becomes 30500000.
      baiduMapView.getController().animateTo(
        new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)));

      // Traders are requested only after a valid fix, so loadData always sends real coordinates.
      loadData();
    }
  };
}
