/*
 * Fills a recycled row of the activity list for each activity map: the title, a validity line and
 * a remote image that FinalBitmap loads at 280 by 180.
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
import com.selvotra.android.util.StringUtil;

import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class ActivityListAdapter extends BaseListAdapter<Map<String, Object>> {

	private FinalBitmap fb;

	public ActivityListAdapter(Context context) {
		super(context);
		setItemViewResource(R.layout.activity_list_item);
		fb = FinalBitmap.create(context);
		
	}

	@Override
	protected View createViewWithResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		// A view handed back by the list is reused. Inflating with attachToRoot false leaves
		// attaching the row to the list view.
		if (convertView == null) {
			v = getInflater().inflate(resource, parent, false);
		} else {
			v = convertView;
		}
		Map<String, Object> map = this.getItem(position);

		TextView title = (TextView) v.findViewById(R.activity_list_item.title_text_view);
		title.setText((String) map.get("activity_title"));
		
		TextView date = (TextView) v.findViewById(R.activity_list_item.date_text_view);
		// Only a flag that StringUtil.from turns into "1" shows end_date after the label. Any
		// other result shows the "unlimited" text, and both branches reset a recycled row.
		if("1".equals(StringUtil.from(map.get("activity_date")))) {
			date.setText("有效期："+map.get("end_date"));
		} else {
			date.setText("有效期：不限");
		}
		
		ImageView traderImage = (ImageView) v.findViewById(R.activity_list_item.activity_image_view);
		fb.display(traderImage, AppUtil.makeImageUrl((String)map.get("image_url")),280,180);
		return v;
	}

}
