/*
 * Lets the user pick one of six backgrounds from a grid of thumbnails and stores the choice. bgs
 * and bgn pair each thumbnail with its full background by index, and the grid lists bgs in that
 * order. setting holds the chosen thumbnail id, which is read from and written to the SETTINGS
 * preferences. A click saves both ids, reapplies the background and redraws the grid so the check
 * mark follows the choice.
 */
package com.selvotra.android.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ThemeSettingActivity extends BaseActivity {
	
	private GridView themeGrid;
	private BaseListAdapter<Integer> gridAdapter;
	
	/**
	 * Thumbnail resource id of the chosen background, compared against each grid item to place the
	 * check mark.
	 */
	private int setting;
	
	private int[] bgn = {
			R.drawable.bg_1,
	    	R.drawable.bg_2,
	    	R.drawable.bg_3,
	    	R.drawable.bg_4,
	    	R.drawable.bg_5,
	    	R.drawable.bg_6};
	
	private int[] bgs = {
			R.drawable.bg_1_s,
			R.drawable.bg_2_s,
			R.drawable.bg_3_s,
			R.drawable.bg_4_s,
			R.drawable.bg_5_s,
			R.drawable.bg_6_s};
	
	@Override
	public int getContentView() {
		return R.layout.theme_setting;
	}
	
	@Override
	public String getTitleText() {
		return "背景设置";
	}
	
	@Override
	public String getLeftButtonText() {
		return "返回";
	}
	
	@Override
	protected int getBackgroundView() {
		return R.theme_setting.bg_view;
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		themeGrid = (GridView)findViewById(R.theme_setting.grid_view);
		
		themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long row) {
				// pos indexes both arrays directly, which matches only while the adapter lists bgs
				// in array order.
				int s = bgs[pos];
				int bg = bgn[pos];
				// Tapping the thumbnail that is already chosen writes nothing and redraws nothing.
				if (s != setting) {
					setting = s;
					SharedPreferences preferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
					// commit writes synchronously, so the new values are already stored when
					// initBackground runs.
					preferences.edit()
						.putInt("bg_index", bg)
						.putInt("bg_setting", setting)
						.commit();
					
					// 设置背景图片
					initBackground();
					
					// 重载数据
					gridAdapter.notifyDataSetChanged();
				}
			}
		});
		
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
		
		SharedPreferences preferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		// With nothing saved, the first thumbnail counts as chosen.
		setting = preferences.getInt("bg_setting", R.drawable.bg_1_s);
		
		List<Integer> list = new ArrayList<Integer>();
		for (int re : bgs) list.add(re);
		gridAdapter = new BaseListAdapter<Integer>(this) {
			@Override
			protected View createViewWithResource(int position, View convertView, ViewGroup parent, int resource) {
				View v = null;
		        if (convertView == null) {
		            v = getInflater().inflate(R.layout.theme_grid_item, parent, false);
		        } else {
		            v = convertView;
		        }
		        int bg = getItem(position);
		        ImageView bgImageView = (ImageView)v.findViewById(R.theme_grid_item.bg_image_view);
		        bgImageView.setImageResource(bg);
		        // Both branches set the check visibility because a recycled view may still show
		        // the previous item's state.
		        if (bg == setting) {
		        	v.findViewById(R.theme_grid_item.check_image_view).setVisibility(View.VISIBLE);
		        } else {
		        	v.findViewById(R.theme_grid_item.check_image_view).setVisibility(View.GONE);
		        }
		        
		        return v;
			}
		};
		gridAdapter.addAll(list);
		themeGrid.setAdapter(gridAdapter);
	}
	
}
