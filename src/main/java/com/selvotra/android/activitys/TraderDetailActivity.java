/*
 * Shows one trader's details, fetched by the id passed in the launching intent. onCreate reads
 * that id, creates the image loader and starts the request. The JSON reply arrives in onAjaxOK,
 * which stores it in map, fills the text views, loads the logo, builds a two-pictures-per-page
 * pager and then reveals the root view that initView hid. One shared click listener handles back,
 * opening the trader's offers list, calling the trader after a confirmation dialog, opening the
 * map, and stepping the picture pager with the arrow images.
 */
package com.selvotra.android.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;

public class TraderDetailActivity extends BaseActivity {

	private String traderId;
	private FinalBitmap fb;
	
	/**
	 * Stays null until onAjaxOK runs; the phone and address click handlers read it.
	 */
	private Map<String, Object> map;
	private View phoneLayout;
	private View addressLayout;
	private View rootView;
	private ViewPager picPager;

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == titleLeftButton) {
				finish();
			} else if (v == titleRightButton) {
				Bundle data = new Bundle();
				data.putString("id", traderId);
				intent(TraderActivityListActivity.class, data);
			} else if (v == phoneLayout) {
				final String phone = StringUtil.from(map.get("trader_phone"));
				alert("拨打电话", "您将要拨打电话：" + phone, new String[] { "拨打", "取消" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only the positive (first) button dials; any other choice just closes the
						// dialog.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:" + phone));
							startActivity(intent);
						}
					}
				});
			} else if (v == addressLayout) {
				// A missing or empty latitude shows a toast instead of opening the map, while a
				// missing longitude is passed on as "0".
				if (map.get("latitude") == null || "".equals(map.get("latitude"))) {
					toast("商户没有坐标信息");
				} else {
					Bundle data = new Bundle();
					data.putString("address", StringUtil.from(map.get("trader_name")));
					data.putString("latitude", StringUtil.from(map.get("latitude"), "0"));
					data.putString("longitude", StringUtil.from(map.get("longitude"), "0"));
					intent(DetailMapActivity.class, data);
				}
			}
			// This switch runs after the if chain for every click, but only the two pager arrow
			// ids match a case.
			int index;
			switch(v.getId()) {
			case R.trader_detail.pager_left_image:
				// The left arrow moves back one page and does nothing on page 0.
				index = picPager.getCurrentItem() - 1;
				if (index >= 0) {
					picPager.setCurrentItem(index);
				}
				break;
			case R.trader_detail.pager_right_image:
				index = picPager.getCurrentItem() + 1;
				// The right arrow stops at the last page, getCount() - 1.
				if (index <= picPager.getAdapter().getCount() - 1) {
					picPager.setCurrentItem(index);
				}
				break;
			}
		}
	};

	@Override
	public String getTitleText() {
		return "商家详细";
	}

	@Override
	public String getLeftButtonText() {
		return "返回";
	}
	
	@Override
	public String getRightButtonText() {
		return "商户优惠";
	}

	@Override
	public int getContentView() {
		return R.layout.trader_detail;
	}

	@Override
	protected int getBackgroundView() {
		return R.trader_detail.bg_view;
	}

	@Override
	protected void initView() {
		super.initView();

		rootView = findViewById(R.trader_detail.root_view);
		// Hidden until a valid reply fills it, so the empty layout is never shown.
		rootView.setVisibility(View.INVISIBLE);
		
		addressLayout = findViewById(R.trader_detail.address_layout);
		phoneLayout = findViewById(R.trader_detail.phone_layout);

		addressLayout.setOnClickListener(buttonClickListener);
		phoneLayout.setOnClickListener(buttonClickListener);

		titleLeftButton.setOnClickListener(buttonClickListener);
		titleRightButton.setOnClickListener(buttonClickListener);

		picPager = (ViewPager)findViewById(R.trader_detail.trader_pic_pager);
		findViewById(R.trader_detail.pager_left_image).setOnClickListener(buttonClickListener);
		findViewById(R.trader_detail.pager_right_image).setOnClickListener(buttonClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assumes the launching intent carries extras with an "id" string.
		traderId = getIntent().getExtras().getString("id");
		
		// One loader serves both the logo and the pager thumbnails.
		fb = FinalBitmap.create(this);
		
		loadData();
	}

	private void loadData() {
		Map<String, String> params = new HashMap<String, String>();

		params.put("id", traderId);
		FinalHttp fh = new FinalHttp();
		fh.get("http://www.cardservice.example/service/trader/detail", AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
	}

	@Override
	public void onAjaxFail(String error, String tag) {
		super.onAjaxError(tag);
	}
	
	@Override
	public void onAjaxOK(Object result, String tag) {
		super.onAjaxOK(result, tag);
		
		map = (Map<String, Object>)result;
		
		// A missing or empty trader_id means no such trader: the offers button is hidden and the
		// root view stays invisible.
		if (map.get("trader_id") == null || "".equals(map.get("trader_id"))) {
			toast("商户信息不存在");
			titleRightButton.setVisibility(View.INVISIBLE);
		} else {
			if (map.get("logo_url") != null) {
				// The logo is requested at 480 by 180.
				fb.display((ImageView)findViewById(R.trader_detail.trader_image), AppUtil.makeImageUrl((String)map.get("logo_url")), 480, 180);
			}
			
			((TextView)findViewById(R.trader_detail.name_text)).setText(StringUtil.from(map.get("trader_name")));
			((TextView)findViewById(R.trader_detail.address_text)).setText("地址：" + StringUtil.from(map.get("trader_address")));
			((TextView)findViewById(R.trader_detail.phone_text)).setText("电话：" + StringUtil.from(map.get("trader_phone")));
			((TextView)findViewById(R.trader_detail.class_text)).setText("主营：" + StringUtil.from(map.get("class_name")));
			((TextView)findViewById(R.trader_detail.area_text)).setText("区域：" + StringUtil.from(map.get("dist_area_name")) + " " + StringUtil.from(map.get("busi_area_name")));
			((TextView)findViewById(R.trader_detail.intro_text)).setText(StringUtil.from(map.get("trader_desc")));
			
			final List<String> pics = (List<String>)map.get("images");
			// With no pictures the whole picture section is removed and no adapter is set.
			if (pics == null || pics.size() == 0) {
				findViewById(R.trader_detail.pic_layout).setVisibility(View.GONE);
			} else {
				picPager.setAdapter(new PagerAdapter() {
					@Override
					public boolean isViewFromObject(View arg0, Object arg1) {
						return arg0 == arg1;
					}
					
					// two pictures per page
					@Override
					public int getCount() {
						// For example, 5 pictures give ceil(2.5) = 3 pages, the last holding one
						// picture.
						return (int)Math.ceil(pics.size() / 2.0);
					}
					
					@Override
					public CharSequence getPageTitle(int position) {
						return null;
					}
					
					@Override
					public void destroyItem(ViewGroup container, int position, Object object) {
						container.removeView((View)object);
					}
					
					@Override
					public Object instantiateItem(ViewGroup container, int position) {
						// Page p shows pictures 2p and 2p + 1; with 5 pictures, page 2 shows index
						// 4 and has no second picture.
						int index = position * 2;
						
						View view = getLayoutInflater().inflate(R.layout.main_gallery_item, null);

						view.findViewById(R.main.gallery_item_one_layout);
						ImageView item1Image = (ImageView)view.findViewById(R.main.gallery_item_one_image);
						TextView item1Text = (TextView)view.findViewById(R.main.gallery_item_one_text);
						item1Text.setVisibility(View.GONE);
						fb.display(item1Image, AppUtil.makeImageThumbUrl(pics.get(index)), 240, 180);

						index ++;
						View item2 = view.findViewById(R.main.gallery_item_two_layout);
						ImageView item2Image = (ImageView)view.findViewById(R.main.gallery_item_two_image);
						TextView item2Text = (TextView)view.findViewById(R.main.gallery_item_two_text);
						item2Text.setVisibility(View.GONE);
						if (index < pics.size()) {
							fb.display(item2Image, AppUtil.makeImageThumbUrl(pics.get(index)), 240, 180);
						} else {
							// INVISIBLE rather than GONE keeps the empty slot's space in the
							// layout.
							item2.setVisibility(View.INVISIBLE);
						}

						// The inflated view is both added to the container and returned as the
						// page key, which is what the identity check in isViewFromObject and the
						// removal in destroyItem rely on.
						container.addView(view);

						return view;
					}

					@Override
					public void unregisterDataSetObserver(DataSetObserver observer) {
						// Only non-null observers are passed on to the base class.
						if (observer != null) {
							super.unregisterDataSetObserver(observer);
						}
					}
				});
			}
			// Reached only on the valid-trader branch.
			rootView.setVisibility(View.VISIBLE);
		}
	}
}
