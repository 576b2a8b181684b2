/*
 * Shows one shared text popup, centred on the map, for the marker tapped last, and passes taps on
 * that popup to an optional listener. onTap builds the popup on the first tap, sets its text to
 * the item's title and adds it to the map only when it is not already attached. hidePop removes
 * it, so the next tap adds it again.
 */
package com.selvotra.android.support.map;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;

/**
 * Markers on a map; tapping one shows its title in a popup, and tapping the popup reports the
 * item to the listener.
 */
public class BMapOverlay extends ItemizedOverlay<OverlayItem> {

	public interface OnBMapOverLayClickListener {
		void onClick(OverlayItem item);
	}

	private MapView mapView;
	private TextView popView;
	/**
	 * The click handler reads this field at click time, so a popup click always reports the marker
	 * tapped last.
	 */
	private OverlayItem popItem;
	private OnBMapOverLayClickListener listener;

	public BMapOverlay(Drawable marker, MapView mapView) {
		super(marker, mapView);
		this.mapView = mapView;
	}

	public void setOnBMapOverLayClickListener(OnBMapOverLayClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTap(int index) {
		popItem = getItem(index);
		// Built on the first tap and reused after that.
		if (popView == null) {
			popView = new TextView(mapView.getContext());
			popView.setBackgroundColor(Color.WHITE);
			popView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			popView.setPadding(16, 8, 16, 8);
			popView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(popItem);
					}
				}
			});
		}
		popView.setText(popItem.getTitle());
		// Adding is skipped while the popup is still attached, because a view can have only one
		// parent.
		if (popView.getParent() == null) {
			mapView.addView(popView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		}
		// Returning true marks the tap as handled by this overlay.
		return true;
	}

	public void hidePop(MapView mapView) {
		if (popView != null) {
			mapView.removeView(popView);
		}
	}
}
