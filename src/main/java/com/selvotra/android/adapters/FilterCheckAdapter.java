/*
 * Shows the caller's list of option maps as grid cells. Each cell has a label read from the
 * nameColumn key and a checked or unchecked icon.
 */
package com.selvotra.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseListAdapter;

import java.util.List;
import java.util.Map;

public class FilterCheckAdapter extends BaseListAdapter<Map<String, String>> {
    private String nameColumn;
	public FilterCheckAdapter(Context context, List<Map<String, String>> data, String nameColumn) {
		super(context);
		setItemViewResource(R.layout.filter_grid_item);
    	this.nameColumn = nameColumn;
    	setData(data);
	}

	@Override
	protected View createViewWithResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		if (convertView == null) {
			v = getInflater().inflate(resource, parent, false);
		} else {
			v = convertView;
		}
		Map<String, String> map = this.getItem(position);

        TextView nameText = (TextView) v.findViewById(R.filter_grid_item.item_text_view);
        // The caller picks the label key, so lists whose name field differs can share this
        // adapter. A map without that key gives a null label.
        nameText.setText(map.get(nameColumn));
        
        ImageView checkImage = (ImageView) v.findViewById(R.filter_grid_item.check_image_view);
        // Only the exact string "1" under checked marks the cell; a missing key or any other value
        // shows unchecked. Both branches set the image, so a recycled cell never keeps the icon
        // from its last item.
        if ("1".equals(map.get("checked"))) {
            checkImage.setImageResource(R.drawable.checked);
        } else {
            checkImage.setImageResource(R.drawable.unchecked);
        }
		return v;
	}
	
	
	

}
