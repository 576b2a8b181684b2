/*
 * Lets the user tick kind, area and busi entries in three grids and returns the ticked codes as
 * comma-separated strings. onCreate reads the kinds, the top-level areas (parent_area = 0) and the
 * busi rows under preselected areas from the local t_kind and t_area tables, and sets checked =
 * "1" on preselected rows. Each grid tap flips that flag in the backing map, and the refresh*Name
 * methods rebuild the summary labels from it. Busi rows depend on the checked areas: unchecking an
 * area removes its rows, and opening the busi segment queries them again. The done button packs
 * the codes into the result that SearchActivityListActivity reads.
 */
package com.selvotra.android.activitys;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.adapters.FilterCheckAdapter;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.YikaDbHelper;
import com.selvotra.android.support.db.operations.QueryOperation;
import com.selvotra.android.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchListFilterActivity extends BaseActivity {
	
	private static final int SEG_CLASS = 1;
	private static final int SEG_AREA = 2;
	private static final int SEG_BUSI = 3;
	
	private GridView classGridView, busiGridView, areaGridView;
	private RelativeLayout classLayout, areaLayout, busiLayout;
	private View classLineView, areaLineView, busiLineView;
	private ImageView classArrImage, areaArrImage, busiArrImage;
	private TextView classNameText, areaNameText, busiNameText;
	/**
	 * Row maps behind the three grids, indexed by grid position in the click handler. A row counts
	 * as selected only when checked equals "1".
	 */
	private List<Map<String, String>> kinds, areas, busis;
	/**
	 * Preselected codes split from the launch extras. Each stays null when its extra is missing or
	 * blank.
	 */
	private String[] kind = null, busi = null, area = null;

	@Override
	public int getContentView() {
		return R.layout.search_list_filter;
	}
	
	@Override
	public String getLeftButtonText() {
		return "返回";
	}

	@Override
	public String getTitleText() {
		return "筛选";
	}
	
	@Override
	public String getRightButtonText() {
		return "完成";
	}
	
	@Override
	protected int getBackgroundView() {
		return R.search_list_filter.bg_view;
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		classGridView = (GridView) findViewById(R.search_list_filter.class_grid_view);
		areaGridView = (GridView) findViewById(R.search_list_filter.area_grid_view);
		busiGridView = (GridView) findViewById(R.search_list_filter.busi_grid_view);
		classGridView.setOnItemClickListener(itemClickListener);
		areaGridView.setOnItemClickListener(itemClickListener);
		busiGridView.setOnItemClickListener(itemClickListener);
		
		classLayout = (RelativeLayout) findViewById(R.search_list_filter.class_layout);
		areaLayout = (RelativeLayout) findViewById(R.search_list_filter.area_layout);
		busiLayout = (RelativeLayout) findViewById(R.search_list_filter.busi_layout);
		classLayout.setOnClickListener(buttonOnClickListener);
		areaLayout.setOnClickListener(buttonOnClickListener);
		busiLayout.setOnClickListener(buttonOnClickListener);
		
		classLineView = findViewById(R.search_list_filter.class_line_view);
		areaLineView = findViewById(R.search_list_filter.area_line_view);
		busiLineView = findViewById(R.search_list_filter.busi_line_view);
		classArrImage = (ImageView) findViewById(R.search_list_filter.class_arr_image);
		areaArrImage = (ImageView) findViewById(R.search_list_filter.area_arr_image);
		busiArrImage = (ImageView) findViewById(R.search_list_filter.busi_arr_image);
		classNameText = (TextView) findViewById(R.search_list_filter.class_name_text);
		areaNameText = (TextView) findViewById(R.search_list_filter.area_name_text);
		busiNameText = (TextView) findViewById(R.search_list_filter.busi_name_text);
		
		titleLeftButton.setOnClickListener(buttonOnClickListener);
		titleRightButton.setOnClickListener(buttonOnClickListener);
	}
	
	/**
	 * All grids, lines and arrows are hidden first, then only those of seg are shown, so at most
	 * one segment is open. An unknown seg leaves everything hidden.
	 */
	private void showSeg(int seg) {
		classGridView.setVisibility(View.GONE);
		classLineView.setVisibility(View.GONE);
		areaGridView.setVisibility(View.GONE);
		areaLineView.setVisibility(View.GONE);
		busiGridView.setVisibility(View.GONE);
		busiLineView.setVisibility(View.GONE);
		
		classArrImage.setVisibility(View.GONE);
		areaArrImage.setVisibility(View.GONE);
		busiArrImage.setVisibility(View.GONE);
		
		switch (seg) {
		case SEG_CLASS:
			classGridView.setVisibility(View.VISIBLE);
			classLineView.setVisibility(View.VISIBLE);
			classArrImage.setVisibility(View.VISIBLE);
			break;
		case SEG_AREA:
			areaGridView.setVisibility(View.VISIBLE);
			areaLineView.setVisibility(View.VISIBLE);
			areaArrImage.setVisibility(View.VISIBLE);
			break;
		case SEG_BUSI:
			// reload
			queryBusis();
			((FilterCheckAdapter) busiGridView.getAdapter()).setData(busis);
			
			// With no busi rows the segment stays collapsed, even when selected.
			if (busis != null && busis.size() > 0) {
				busiGridView.setVisibility(View.VISIBLE);
				busiLineView.setVisibility(View.VISIBLE);
				busiArrImage.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	private void queryBusis() {
		// 查询所有父商圈是用户已勾选的商圈
		List<String> list = new ArrayList<String>();
		for (Map<String, String> map : areas) {
			if ("1".equals(map.get("checked"))) {
				list.add(map.get("area_code"));
			}
		}
		if (list.size() > 0) {
			Map<String, String> codeMapping = new HashMap<String, String>();
			YikaDbHelper dbHelper = new YikaDbHelper(this);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			QueryOperation o = new QueryOperation();
			o.setTable("t_area");
			o.setColumns(new String[]{"area_code", "area_name", "parent_area"});
			StringBuffer strBuf = new StringBuffer();
			int i;
			// There is one placeholder per code, and substring(1) drops the leading comma. For
			// example, two codes build ",?,?", which becomes "?,?".
			for (i=0; i<list.size(); i++) {
				strBuf.append(",?");
			}
			o.setWhere("parent_area in (" + strBuf.toString().substring(1) + ")");
			String[] codes = new String[list.size()];
			for (i=0; i<codes.length; i++) {
				codes[i] = list.get(i);
			}
			o.setWhereArgs(codes);
			List<Map<String, String>> result = DBUtil.getListMap(db, o);
			db.close();
			
			// Checked flags carry over from the previous busi list by area_code. Rows new to this
			// query get a null flag and show as unchecked.
			for (Map<String, String> map : busis) {
				codeMapping.put(map.get("area_code"), map.get("checked"));
			}
			for (Map<String, String> map : result) {
				map.put("checked", codeMapping.get(map.get("area_code")));
			}
			// The old list is emptied and replaced by the query result, which showSeg then passes
			// to the busi adapter.
			busis.clear();
			busis = result;
		}
	}
	
	/**
	 * Joins the names of checked kinds with commas and shows them in red, or shows the default
	 * label in grey when none is checked. For example, checked A and B build ",A,B", which is
	 * shown as "A,B".
	 */
	private void refreshKindName() {
		StringBuffer strBuf = new StringBuffer("");
		for (Map<String, String> m : kinds) {
			if ("1".equals(m.get("checked"))) {
				strBuf.append(",").append(m.get("kind_name"));
			}
		}
		String selected = strBuf.toString().trim();
		if (!"".equals(selected)) {
			classNameText.setTextColor(Color.rgb(222, 8, 8));
			classNameText.setText(selected.substring(1));
		} else {
			classNameText.setTextColor(Color.rgb(102, 102, 102));
			classNameText.setText("全部");
		}
	}
	
	/**
	 * Uses the same summary rule as refreshKindName, applied to the areas.
	 */
	private void refreshAreaName() {
		StringBuffer strBuf = new StringBuffer("");
		for (Map<String, String> m : areas) {
			if ("1".equals(m.get("checked"))) {
				strBuf.append(",").append(m.get("area_name"));
			}
		}
		String selected = strBuf.toString().trim();
		if (!"".equals(selected)) {
			areaNameText.setTextColor(Color.rgb(222, 8, 8));
			areaNameText.setText(selected.substring(1));
		} else {
			areaNameText.setTextColor(Color.rgb(102, 102, 102));
			areaNameText.setText("全部");
		}
	}
	
	/**
	 * Matching rows are collected first and removed afterwards, because removing from busis while
	 * iterating it would throw ConcurrentModificationException. No adapter is updated here; the
	 * busi grid gets new data the next time its segment opens.
	 */
	private void removeBusi(String parent) {
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		for (Map<String, String> map : busis) {
			if (parent.equals(map.get("parent_area"))) {
				list.add(map);
			}
		}
		for (Map<String, String> map : list) {
			busis.remove(map);
		}
		refreshBusiName();
	}
	
	/**
	 * Uses the same summary rule as refreshKindName, applied to the busi rows.
	 */
	private void refreshBusiName() {
		StringBuffer strBuf = new StringBuffer("");
		for (Map<String, String> m : busis) {
			if ("1".equals(m.get("checked"))) {
				strBuf.append(",").append(m.get("area_name"));
			}
		}
		String selected = strBuf.toString().trim();
		if (!"".equals(selected)) {
			busiNameText.setTextColor(Color.rgb(222, 8, 8));
			busiNameText.setText(selected.substring(1));
		} else {
			busiNameText.setTextColor(Color.rgb(102, 102, 102));
			busiNameText.setText("全部");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle data = getIntent().getExtras();
		if (data != null) {
			// A blank or missing extra leaves the array null. Otherwise the value is split on
			// commas, so "3,5" becomes {"3","5"}.
			String param = data.getString("kind", "").trim();
			if (!"".equals(param)) {
				kind = data.getString("kind", "").split(",");
			}
			param = data.getString("busi", "").trim();
			if (!"".equals(param)) {
				busi = data.getString("busi", "").split(",");
			}
			param = data.getString("area", "").trim();
			if (!"".equals(param)) {
				area = data.getString("area", "").split(",");
			}
		}
		
		// Kinds and top-level areas are always loaded. Busi rows are loaded only when areas were
		// preselected; otherwise busis starts as an empty list.
		YikaDbHelper dbHelper = new YikaDbHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		QueryOperation o = new QueryOperation();
		o.setTable("t_kind");
		o.setColumns(new String[]{"kind_code", "kind_name"});
		kinds = DBUtil.getListMap(db, o);

		QueryOperation o1 = new QueryOperation();
		o1.setTable("t_area");
		o1.setColumns(new String[]{"area_code", "area_name"});
		o1.setWhere("parent_area = 0");
		areas = DBUtil.getListMap(db, o1);
		// 根据区县编码查询对应商圈
		if (area != null && area.length > 0) {
			QueryOperation o2 = new QueryOperation();
			o2.setTable("t_area");
			o2.setColumns(new String[]{"area_code", "area_name", "parent_area"});
			StringBuffer strBuf = new StringBuffer();
			for (int i=0; i<area.length; i++) {
				strBuf.append(",?");
			}
			o2.setWhere("parent_area in (" + strBuf.toString().substring(1) + ")");
			// The preselected area codes bind directly to the placeholders, one per code.
			o2.setWhereArgs(area);
			busis = DBUtil.getListMap(db, o2);
			// 勾选已选中的商圈
			if (busi != null && busi.length > 0) {
				// Marks each busi row whose area_code is among the preselected busi codes. Codes
				// without a matching row are ignored.
				for (Map<String, String> map : busis) {
					String code = map.get("area_code");
					for (String i : busi) {
						if (i.equals(code)) {
							map.put("checked", "1");
						}
					}
				}
			}
		} else {
			busis = new ArrayList<Map<String,String>>();
		}
		db.close();
		

		// 勾选已选中的分类
		if (kind != null && kind.length > 0) {
			for (Map<String, String> map : kinds) {
				String code = map.get("kind_code");
				for (String i : kind) {
					if (i.equals(code)) {
						map.put("checked", "1");
					}
				}
			}
		}
		// 勾选已选中的区县
		if (area != null && area.length > 0) {
			for (Map<String, String> map : areas) {
				String code = map.get("area_code");
				for (String i : area) {
					if (i.equals(code)) {
						map.put("checked", "1");
					}
				}
			}
		}
		
		// Relies on the grid views found in initView. Each adapter gets the same list object that
		// the click handler indexes by position.
		classGridView.setAdapter(new FilterCheckAdapter(this, kinds, "kind_name"));
		areaGridView.setAdapter(new FilterCheckAdapter(this, areas, "area_name"));
		busiGridView.setAdapter(new FilterCheckAdapter(this, busis, "area_name"));
		// show
		showSeg(SEG_CLASS);
		refreshAreaName();
		refreshBusiName();
		refreshKindName();
	}
	
	private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == classLayout) {
				showSeg(SEG_CLASS);
			} else if (v == areaLayout) {
				showSeg(SEG_AREA);
			} else if (v == busiLayout) {
				showSeg(SEG_BUSI);
			} else if (v == titleLeftButton) {
				finish();
			} else if (v == titleRightButton) {
				// Each field holds the comma-joined codes of checked rows, or an empty string when
				// none is checked.
				StringBuffer strBuf = new StringBuffer();
				for (Map<String, String> map : kinds) {
					if ("1".equals(map.get("checked"))) {
						strBuf.append(",").append(map.get("kind_code"));
					}
				}
				Bundle data = new Bundle();
				if (strBuf.length() > 0) {
					data.putString("kind", strBuf.toString().substring(1));
				} else {
					data.putString("kind", "");
				}
				
				
				strBuf = new StringBuffer();
				for (Map<String, String> map : areas) {
					if ("1".equals(map.get("checked"))) {
						strBuf.append(",").append(map.get("area_code"));
					}
				}
				if (strBuf.length() > 0) {
					data.putString("area", strBuf.toString().substring(1));
				} else {
					data.putString("area", "");
				}
				
				// Busi is sent empty whenever no busi rows are loaded.
				if (busis != null && busis.size()>0) {
					strBuf = new StringBuffer();
					for (Map<String, String> map : busis) {
						if ("1".equals(map.get("checked"))) {
							strBuf.append(",").append(map.get("area_code"));
						}
					}
					if (strBuf.length() > 0) {
						data.putString("busi", strBuf.toString().substring(1));
					} else {
						data.putString("busi", "");
					}
				} else {
					data.putString("busi", "");
				}
				
				// The launch intent is reused as the result, so its original extras come back
				// together with the new kind, area and busi values.
				setResult(RESULT_OK, getIntent().putExtras(data));
				finish();
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long row) {
			if (adapterView == classGridView) {
				Map<String, String> map = kinds.get(pos);
				// Flips the flag and the tapped cell's check image directly, without notifying the
				// adapter.
				if ("1".equals(map.get("checked"))) {
					((ImageView) view.findViewById(R.filter_grid_item.check_image_view)).setImageResource(R.drawable.unchecked);
					map.put("checked", "0");
				} else {
					((ImageView) view.findViewById(R.filter_grid_item.check_image_view)).setImageResource(R.drawable.checked);
					map.put("checked", "1");
				}
				refreshKindName();
			} else if (adapterView == areaGridView) {
				Map<String, String> map = areas.get(pos);
				if ("1".equals(map.get("checked"))) {
					((ImageView) view.findViewById(R.filter_grid_item.check_image_view)).setImageResource(R.drawable.unchecked);
					map.put("checked", "0");
					// Unchecking an area also drops its busi rows, so their codes are no longer
					// returned.
					removeBusi(map.get("area_code"));
				} else {
					((ImageView) view.findViewById(R.filter_grid_item.check_image_view)).setImageResource(R.drawable.checked);
					// Checking an area adds no busi rows yet. They appear the next time the busi
					// segment opens.
					map.put("checked", "1");
				}
				refreshAreaName();
			} else if (adapterView == busiGridView) {
				// The position indexes into busis, the list that showSeg last passed to the busi
				// adapter.
				Map<String, String> map = busis.get(pos);
				if ("1".equals(map.get("checked"))) {
					((ImageView) view.findViewById(R.filter_grid_item.check_image_view)).setImageResource(R.drawable.unchecked);
					map.put("checked", "0");
				} else {
					((ImageView) view.findViewById(R.filter_grid_item.check_image_view)).setImageResource(R.drawable.checked);
					map.put("checked", "1");
				}
				refreshBusiName();
			}
		}
		
	};
	
}
