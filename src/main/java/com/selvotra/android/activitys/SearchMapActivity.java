/*
 * Shows merchant points on a map view and opens a detail screen when a marker is tapped. onCreate
 * reads the launching extras: a "type" of "activity" selects the detail screen and the title.
 * Every other key is taken as an id mapped to a name, latitude and longitude, and each becomes one
 * marker. With no such keys the map centers on the city coordinates instead. The lifecycle
 * overrides forward each event to the map view, and onCreate needs initView to have set
 * mapController and overlay before it continues.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.map.BMapOverlay;

import java.util.ArrayList;
import java.util.List;

public class SearchMapActivity extends BaseActivity {
	
	private MapView baiduMapView = null;

	private BMapOverlay overlay;
	private List<OverlayItem> items;
	private MapController mapController;
	private int type;
	
	@Override
	public int getContentView() {
		return R.layout.baidu_map_view;
	}
	
	@Override
	public String getLeftButtonText() {
		return "返回";
	}
	
	@Override
	public String getTitleText() {
		return "商户地图";
	}

	@Override
	protected void initView() {
		super.initView();
		baiduMapView = (MapView)findViewById(R.baidu.map_view);
		baiduMapView.setBuiltInZoomControls(true);
		mapController = baiduMapView.getController();
		mapController.enableClick(true);
		mapController.setZoom(15f);
		
		overlay = new BMapOverlay(this.getResources().getDrawable(R.drawable.icon_gcoding), baiduMapView);
		overlay.setOnBMapOverLayClickListener(new BMapOverlay.OnBMapOverLayClickListener() {
			@Override
			public void onClick(OverlayItem item) {
				// The snippet carries the extras key set in onCreate. An empty snippet opens
				// nothing, and type picks which detail screen opens.
				if (item != null && !"".equals(item.getSnippet())) {
					Bundle param = new Bundle();
					param.putString("id", item.getSnippet());
					if (type == 1) {
						intent(ActivityDetailActivity.class, param);
					} else {
						intent(TraderDetailActivity.class, param);
					}
				}
			}
		});
		
		// 设置事件
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle data = this.getIntent().getExtras();
		if (data != null && "activity".equals(data.get("type"))) {
			type = 1;
			setTitleText("优惠地图");
		} else {
			type = 0;
		}
		if (data != null) {
			// Removing "type" first keeps it from being read as a marker key. Extras that held
			// only "type" then have size 0 and take the no-coordinates branch.
			data.remove("type");
		}
		
		if (data != null && data.size() > 0) {
			items = new ArrayList<OverlayItem>();

			// 每个键为商户ID，值为 [名称, 纬度, 经度]
			for (String key : data.keySet()) {
				String[] tmp = data.getStringArray(key);
				// Degrees become integer microdegrees, e.g. latitude "31.5" gives 31500000. A
				// value that does not parse throws NumberFormatException.
				OverlayItem item = new OverlayItem(
					new GeoPoint(
						(int)(Double.parseDouble(tmp[1]) * 1e6),
						(int)(Double.parseDouble(tmp[2]) * 1e6)
					),
					tmp[0], key);
				items.add(item);
			}
			
			// 设置默认坐标
			OverlayItem item = items.get(0);
			// The map centers on whichever item the key set yielded first.
			mapController.setCenter(item.getPoint());
			
			overlay.addItem(items);
			baiduMapView.getOverlays().add(overlay);
			baiduMapView.refresh();
		} else {
			if (!"".equals(cityGeo)) {
				// Only the text before the first "|" is used, e.g. "121.5,31.2|..." centers the
				// map at 31200000, 121500000.
				String [] latlon = cityGeo.split("\\|")[0].split(",");
				if (latlon.length > 1) {
					// The city's longitude comes first; like the merchant points it is scaled by 1e6.
					GeoPoint p = new GeoPoint((int)(Double.parseDouble(latlon[1]) * 1e6), (int)(Double.parseDouble(latlon[0]) * 1e6));
					mapController.setCenter(p);
				}
			}
			
			// The toast is shown even when the map has just been centered on the city.
			toast("您搜索的内容没有坐标信息");
		}
	}

	@Override
	protected void onDestroy() {
		baiduMapView.destroy();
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
