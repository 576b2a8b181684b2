/*
 * Fills a recycled trader row with the name, the address and phone behind their labels, and a logo
 * thumbnail that FinalBitmap loads at 200 by 150.
 */
package com.selvotra.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseListAdapter;
import com.selvotra.android.util.AppUtil;

import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class TraderListAdapter extends BaseListAdapter<Map<String, Object>> {

	private FinalBitmap fb;

	public TraderListAdapter(Context context) {
		super(context);
		setItemViewResource(R.layout.trader_list_item);
		fb = FinalBitmap.create(context);
	}

	@Override
	protected View createViewWithResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		// A view handed back by the list is reused; otherwise a new row is inflated without
		// attaching it to the parent.
		if (convertView == null) {
			v = getInflater().inflate(resource, parent, false);
		} else {
			v = convertView;
		}
		
		Map<String, Object> trader = this.getItem(position);
		
		TextView traderName = (TextView) v.findViewById(R.trader_list_item.name_text_view);
		traderName.setText((String)trader.get("trader_name"));
		
		TextView traderAddress = (TextView) v.findViewById(R.trader_list_item.address_text_view);
		// The String cast lets null through, and string concatenation then prints a missing
		// address or phone as the label followed by "null".
		traderAddress.setText("地址："+(String)trader.get("trader_address"));
		
		TextView traderPhone = (TextView) v.findViewById(R.trader_list_item.phone_text_view);
		traderPhone.setText("电话："+(String)trader.get("trader_phone"));
		
		ImageView traderImage = (ImageView) v.findViewById(R.trader_list_item.trader_image_view);
		// Uses the thumbnail URL builder on logo_url, where the activity list uses the full-image
		// builder on image_url.
		fb.display(traderImage, AppUtil.makeImageThumbUrl((String)trader.get("logo_url")),200,150);
		
		
		return v;
	}

}
