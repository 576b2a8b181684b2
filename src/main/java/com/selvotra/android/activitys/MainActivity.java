/*
 * Home screen that fetches a city's home page data and shows it in three pagers: a full-width ad
 * carousel with dot indicators, and two pagers that show merchants and offers two per page.
 * loadData runs from onCreate and again after a successful city change. onAjaxOK binds each
 * returned list, and the page body stays hidden until that binding finishes. One shared click
 * listener handles the search type choice, city change, the more and nearby buttons and the pager
 * arrows. The search box starts a merchant or offer search on Enter.
 */
package com.selvotra.android.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.DisplayUtil;
import com.selvotra.android.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;

public class MainActivity extends BaseActivity {

	/**
	 * Labels for the search type dialog, indexed by searchType: 0 is merchant search and 1 is
	 * offer search. The order here must match the branch in the search box key listener.
	 */
	private static final String[] SEARCH_TYPE = { "搜商户", "搜优惠" };
	// 搜索类型 0-搜商户 1-搜优惠
	private int searchType = 0;

	/**
	 * Image loader created in onCreate and shared by all three pager adapters to load remote
	 * pictures into their ImageViews.
	 */
	private FinalBitmap fb;

	/**
	 * Whole scrollable body; it is hidden during each load and shown once onAjaxOK has bound the
	 * data.
	 */
	private ScrollView rootView;
	private ViewPager adViewPager;
	private LinearLayout adGalleryIndexLayout;
	/**
	 * The adapters read these list fields directly on every getCount and instantiateItem call, so
	 * clearing or reassigning a list changes what an attached adapter reports.
	 */
	private List<Map<String, Object>> ads;
	/**
	 * View id of the red ad indicator dot, which is 1000 plus the ad position; it is 0 before any
	 * dots have been made.
	 */
	private int currentAdIndex;
	private ViewPager traderViewPager;
	private List<Map<String, Object>> traders;
	private ViewPager activityViewPager;
	private List<Map<String, Object>> activitys;

	private Button searchTypeButton;
	private EditText searchInputEdit;
	private Button moreTraderButton;
	private Button moreActivityButton;

	/**
	 * 按钮点击监听器
	 */
	private android.view.View.OnClickListener buttonClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each click passes through both this identity chain and the id switch below; the
			// switch only acts for the nearby buttons and the four arrow images.
			if (v == searchTypeButton) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("请选择搜索类型");
				builder.setIcon(android.R.drawable.ic_menu_more);
				// The dialog opens with the current search type checked; picking an item closes it
				// and updates both the field and the button label.
				builder.setSingleChoiceItems(SEARCH_TYPE, searchType,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								searchType = which;
								searchTypeButton.setText(SEARCH_TYPE[which]);
							}
						});
				builder.show();
			} else if (v == titleRightButton) {
				// The city picker's result comes back in onActivityResult, which reloads
				// everything on RESULT_OK.
				intent(CityChangeActivity.class, null, REQUEST_FLAG);
			} else if (v == moreTraderButton) {
				// 更多商户
				intent(SearchTraderListActivity.class, true);
			} else if (v == moreActivityButton) {
				intent(SearchActivityListActivity.class, true);
			}
			int index;
			switch (v.getId()) {
			case R.main.nearby_trader_button:// 附近商户
				intent(NearbyTraderMapActivity.class);
				break;
			case R.main.nearby_activity_button:// 附近优惠
				intent(NearbyActivityMapActivity.class);
				break;
			case R.main.trader_left_image:// 上一个商户
				// Previous page, clamped at the first: on page 0 the index is -1, so nothing
				// moves.
				index = traderViewPager.getCurrentItem() - 1;
				if (index >= 0) {
					traderViewPager.setCurrentItem(index);
				}
				break;
			case R.main.trader_right_image:// 下一个商户
				// Next page, bounded by the page count: 5 traders give 3 pages, so from page 2 the
				// index 3 exceeds 2 and nothing moves.
				index = traderViewPager.getCurrentItem() + 1;
				// getAdapter() is null when no traders were returned; the arrow then does nothing.
				if (traderViewPager.getAdapter() != null
						&& index <= traderViewPager.getAdapter().getCount() - 1) {
					traderViewPager.setCurrentItem(index);
				}
				break;
			case R.main.activity_left_image:// 上一个优惠
				index = activityViewPager.getCurrentItem() - 1;
				if (index >= 0) {
					activityViewPager.setCurrentItem(index);
				}
				break;
			case R.main.activity_right_image:// 下一个优惠
				index = activityViewPager.getCurrentItem() + 1;
				// Same null and bound checks as for traders, since the offer pager also has no
				// adapter when no offers came back.
				if (activityViewPager.getAdapter() != null
						&& index <= activityViewPager.getAdapter().getCount() - 1) {
					activityViewPager.setCurrentItem(index);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 商户点击监听器
	 */
	private android.view.View.OnClickListener traderClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle data = new Bundle();
			// The tag holds the trader_id set by the trader adapter, turned into a string with
			// StringUtil.from for the detail screen.
			data.putString("id", StringUtil.from(v.getTag()));
			intent(TraderDetailActivity.class, data);
		}

	};

	/**
	 * 优惠点击监听器
	 */
	private android.view.View.OnClickListener activityClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle data = new Bundle();
			// The tag is the activity_id stored by the offer adapter.
			data.putString("id", StringUtil.from(v.getTag()));
			intent(ActivityDetailActivity.class, data);
		}

	};

	@Override
	public String getRightButtonText() {
		// Label for titleRightButton, which opens the city picker.
		return "切换城市";
	}

	@Override
	public int getContentView() {
		return R.layout.main;
	}

	@Override
	public String getTitleText() {
		return "壹卡";
	}

	@Override
	protected int getBackgroundView() {
		return R.main.bg_view;
	}

	@Override
	protected void initView() {
		super.initView();
		setExitOnBack(true);
		initTab(R.tab.home);
		rootView = (ScrollView) findViewById(R.main.root_view);
		// 先不显示底层容器
		rootView.setVisibility(View.INVISIBLE);
		// 广告
		adViewPager = (ViewPager) findViewById(R.main.ad_view_pager);
		adViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position >= 0 && position <= ads.size()) {
					// currentAdIndex is 0 only before any dots exist; once the dots are built it
					// is at least 1000, so the old dot is grayed before the new one turns red.
					if (currentAdIndex > 0) {
						((ImageView) adGalleryIndexLayout
								.findViewById(currentAdIndex))
								.setImageResource(R.drawable.home_ad_index_gray);
					}
					// Dot ids are 1000 plus the position, so moving from page 0 to page 2 turns
					// dot 1000 gray and dot 1002 red.
					currentAdIndex = position + 1000;
					// 修改新的焦点指引
					((ImageView) adGalleryIndexLayout
							.findViewById(currentAdIndex))
							.setImageResource(R.drawable.home_ad_index_red);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// onAjaxOK adds the dots to this layout and onPageSelected looks them up in it by id.
		adGalleryIndexLayout = (LinearLayout) findViewById(R.main.ad_gallery_index_layout);
		// 商户
		traderViewPager = (ViewPager) findViewById(R.main.trader_view_pager);
		// 优惠
		activityViewPager = (ViewPager) findViewById(R.main.activity_view_pager);

		// 搜索类型切换按钮
		searchTypeButton = (Button) findViewById(R.main.search_type_button);
		searchTypeButton.setOnClickListener(buttonClickListener);

		// 切换城市按钮
		titleRightButton.setOnClickListener(buttonClickListener);

		// 更多商户
		moreTraderButton = (Button) findViewById(R.main.more_trader_button);
		// 更多优惠
		moreActivityButton = (Button) findViewById(R.main.more_activity_button);
		moreTraderButton.setOnClickListener(buttonClickListener);
		moreActivityButton.setOnClickListener(buttonClickListener);

		// 搜索框
		searchInputEdit = (EditText) findViewById(R.main.search_input_edit);
		// Labels the keyboard action key for search; the Enter press itself is handled by the key
		// listener below.
		searchInputEdit.setImeActionLabel("搜索", KeyEvent.KEYCODE_ENTER);
		searchInputEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Only the key-down half of Enter triggers a search, so one press does not search
				// twice.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String keyword = searchInputEdit.getText().toString()
							.trim();
					// A keyword that is empty or only spaces shows a prompt and starts nothing.
					if ("".equals(keyword)) {
						toast("请输入关键字");
					} else {
						Bundle data = new Bundle();
						data.putString("keyword", keyword);
						if (searchType == 0) {
							intent(SearchTraderListActivity.class, data, true);
						} else {
							intent(SearchActivityListActivity.class, data, true);
						}
					}
					// Enter is consumed even when the keyword is empty, so the EditText never
					// receives it; other keys return false and reach the field normally.
					flag = true;
				}
				return flag;
			}
		});

		// 附近商户按钮
		findViewById(R.main.nearby_trader_button).setOnClickListener(
				buttonClickListener);
		// 附近优惠按钮
		findViewById(R.main.nearby_activity_button).setOnClickListener(
				buttonClickListener);

		// The four arrow images share the listener, which tells them apart by id in its switch.
		findViewById(R.main.trader_left_image).setOnClickListener(
				buttonClickListener);
		findViewById(R.main.trader_right_image).setOnClickListener(
				buttonClickListener);

		findViewById(R.main.activity_left_image).setOnClickListener(
				buttonClickListener);
		findViewById(R.main.activity_right_image).setOnClickListener(
				buttonClickListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// 切换城市返回
		if (resultCode == RESULT_OK) {
			// 重新加载城市配置
			initCityConfig();
			// 重新加载数据
			rootView.setVisibility(View.INVISIBLE);
			// Any child that returns RESULT_OK triggers this reset, whatever the request code.
			// onAjaxOK appends the dots, so they must be removed here or the next load would add a
			// second set.
			adGalleryIndexLayout.removeAllViews();
			// A list is still null here if no response has been bound yet, or if the last one
			// lacked that key.
			if (ads != null) {
				ads.clear();
			}
			if (traders != null) {
				traders.clear();
			}
			if (activitys != null) {
				activitys.clear();
			}
			adViewPager.removeAllViews();
			// Dropping each adapter makes a city with no traders or offers show empty pagers
			// instead of the old city's pages, and the arrow checks then see a null adapter.
			adViewPager.setAdapter(null);
			traderViewPager.removeAllViews();
			traderViewPager.setAdapter(null);
			activityViewPager.removeAllViews();
			activityViewPager.setAdapter(null);

			// Reloads for the new city; rootView stays hidden until onAjaxOK shows it again.
			loadData();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before loadData so that it exists when the reply arrives and the adapters start
		// loading images.
		fb = FinalBitmap.create(this);
		loadData();
	}

	/**
	 * 加载首页数据
	 */
	private void loadData() {
		// The current city from the base class is the only request parameter; onAjaxOK expects a
		// map holding ads, traders and activitys lists in reply.
		Map<String, String> params = new HashMap<String, String>();
		params.put("city", city);
		FinalHttp fh = new FinalHttp();
		fh.get("http://www.cardsite.example/service/homepage", AppUtil.makeAjaxParams(params),
				new JSONCallBack(this, "INIT"));

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAjaxOK(Object result, String tag) {
		super.onAjaxOK(result, tag);
		// The result is treated as a map, and each list is bound only if it is present and
		// non-empty.
		Map<String, Object> map = (Map<String, Object>) result;
		ads = (List<Map<String, Object>>) map.get("ads");
		if (ads != null && ads.size() > 0) {
			// Shown again in case an earlier city without ads hid it.
			findViewById(R.main.ad_gallery_layout).setVisibility(View.VISIBLE);
			// One full-size ImageView per ad; getCount reads ads live.
			adViewPager.setAdapter(new PagerAdapter() {

				@Override
				public boolean isViewFromObject(View view, Object obj) {
					// Each page's key object is the view that instantiateItem adds and returns, so
					// an identity check is enough.
					return view == obj;
				}

				@Override
				public int getCount() {
					return ads.size();
				}

				@Override
				public CharSequence getPageTitle(int arg0) {
					return null;
				}

				@Override
				public void destroyItem(ViewGroup container, int position,
						Object obj) {
					container.removeView(((ImageView) obj));
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					ImageView iv = new ImageView(MainActivity.this);
					iv.setLayoutParams(new Gallery.LayoutParams(
							Gallery.LayoutParams.MATCH_PARENT,
							Gallery.LayoutParams.MATCH_PARENT));
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setBackgroundResource(R.drawable.image_bg_larger);
					// 加载图片
					fb.display(
							iv,
							AppUtil.makeImageUrl((String) ads.get(position).get(
									"image_url")), 480, 230);
					container.addView(iv);
					// The whole ad map is kept as the tag so the click handler can read link_type
					// and link_id.
					iv.setTag(ads.get(position));
					// 添加点击事件
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) v
									.getTag();
							String type = (String) map.get("link_type");
							Bundle data = new Bundle();
							Class<? extends Activity> act = null;
							// Only the trader, activity and notice link types navigate; any other
							// or missing type leaves act null, and the tap does nothing.
							if ("trader".equals(type)) {
								act = TraderDetailActivity.class;
								// String.valueOf turns a missing link_id into the text null rather
								// than failing.
								data.putString("id",
										String.valueOf(map.get("link_id")));
							} else if ("activity".equals(type)) {
								act = ActivityDetailActivity.class;
								data.putString("id",
										String.valueOf(map.get("link_id")));
							} else if ("notice".equals(type)) {
								act = NoticeDetailActivity.class;
								data.putString("id",
										String.valueOf(map.get("link_id")));
							}
							if (act != null) {
								intent(act, data);
							}
						}
					});
					return iv;
				}

				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) {
					if (observer != null) {
						super.unregisterDataSetObserver(observer);
					}
				}
			});

			// 显示焦点
			LinearLayout.LayoutParams lp;
			// One dot per ad: with 3 ads the ids are 1000, 1001 and 1002, and the first is red to
			// match page 0.
			for (int i = 0; i < ads.size(); i++) {
				ImageView index = new ImageView(this);
				lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 3 dp gap, converted to pixels, separates the dots.
				lp.rightMargin = DisplayUtil.dp2px(this, 3.0F);
				index.setLayoutParams(lp);
				if (i == 0) {
					index.setImageResource(R.drawable.home_ad_index_red);
				} else {
					index.setImageResource(R.drawable.home_ad_index_gray);
				}
				index.setId(i + 1000);
				adGalleryIndexLayout.addView(index);
			}
			// Points at the first dot so that the first page change grays it.
			currentAdIndex = 1000;
		} else {
			// With no ads the whole ad area is hidden rather than showing an empty pager.
			findViewById(R.main.ad_gallery_layout).setVisibility(View.GONE);
		}

		traders = (List<Map<String, Object>>) map.get("traders");
		// 绑定商户数据
		if (traders != null && traders.size() > 0) {
			// Merchant pager showing two traders per page. If the list is missing or empty no
			// adapter is set, and after a city change the pager stays empty.
			traderViewPager.setAdapter(new PagerAdapter() {

				@Override
				public boolean isViewFromObject(View view, Object obj) {
					return view == obj;
				}

				@Override
				public int getCount() {
					// The page count rounds up: 5 traders give ceil(2.5) = 3 pages.
					return (int) Math.ceil(traders.size() / 2.0);
				}

				@Override
				public CharSequence getPageTitle(int arg0) {
					return null;
				}

				@Override
				public void destroyItem(ViewGroup container, int position,
						Object obj) {
					container.removeView(((View) obj));
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					// Page p shows traders 2p and 2p + 1. The first slot always exists, because p
					// is below the rounded-up count.
					int i = position * 2;
					View view = getLayoutInflater().inflate(
							R.layout.main_gallery_item, null);
					// 初始化第一个商户
					View item = view.findViewById(R.main.gallery_item_one_layout);
					ImageView iv = (ImageView) view
							.findViewById(R.main.gallery_item_one_image);
					TextView tv = (TextView) view
							.findViewById(R.main.gallery_item_one_text);
					tv.setText((String) traders.get(i).get("trader_name"));
					fb.display(
							iv,
							AppUtil.makeImageThumbUrl((String) traders.get(i)
									.get("logo_url")), 240, 180);
					// This trader_id tag is what traderClickListener sends to the detail screen.
					item.setTag(traders.get(i).get("trader_id"));
					item.setOnClickListener(traderClickListener);
					// 初始化第二个商户
					i += 1;
					item = view.findViewById(R.main.gallery_item_two_layout);
					iv = (ImageView) view
							.findViewById(R.main.gallery_item_two_image);
					tv = (TextView) view
							.findViewById(R.main.gallery_item_two_text);
					// On the last page of an odd count the second index is past the end: with 5
					// traders, page 2 has i = 5, so its second slot is hidden.
					if (i < traders.size()) {
						tv.setText((String) traders.get(i).get("trader_name"));
						fb.display(
								iv,
								AppUtil.makeImageThumbUrl((String) traders.get(
										i).get("logo_url")), 240, 180);
						item.setTag(traders.get(i).get("trader_id"));
						item.setOnClickListener(traderClickListener);
					} else {
						// 隐藏第二个商户
						item.setVisibility(View.INVISIBLE);
					}
					// The inflated view is both added to the container and returned as the page
					// key, which isViewFromObject and destroyItem rely on.
					container.addView(view);
					return view;
				}

				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) {
					if (observer != null) {
						super.unregisterDataSetObserver(observer);
					}
				}
			});
		}

		activitys = (List<Map<String, Object>>) map.get("activitys");
		// 绑定活动数据
		if (activitys != null && activitys.size() > 0) {
			// Offer pager built the same way as the trader pager, using activity_title, image_url
			// and activity_id.
			activityViewPager.setAdapter(new PagerAdapter() {

				@Override
				public boolean isViewFromObject(View view, Object obj) {
					return view == obj;
				}

				@Override
				public int getCount() {
					// 3 offers give 2 pages, and the second page holds only the third offer.
					return (int) Math.ceil(activitys.size() / 2.0);
				}

				@Override
				public CharSequence getPageTitle(int arg0) {
					return null;
				}

				@Override
				public void destroyItem(ViewGroup container, int position,
						Object obj) {
					container.removeView(((View) obj));
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					int i = position * 2;
					View view = getLayoutInflater().inflate(
							R.layout.main_gallery_item, null);
					// 初始化第一个优惠
					View item = view.findViewById(R.main.gallery_item_one_layout);
					ImageView iv = (ImageView) view
							.findViewById(R.main.gallery_item_one_image);
					TextView tv = (TextView) view
							.findViewById(R.main.gallery_item_one_text);
					tv.setText((String) activitys.get(i).get("activity_title"));
					fb.display(
							iv,
							AppUtil.makeImageThumbUrl((String) activitys.get(i)
									.get("image_url")), 240, 180);
					item.setTag(activitys.get(i).get("activity_id"));
					item.setOnClickListener(activityClickListener);
					// 初始化第二个优惠
					i += 1;
					item = view.findViewById(R.main.gallery_item_two_layout);
					iv = (ImageView) view
							.findViewById(R.main.gallery_item_two_image);
					tv = (TextView) view
							.findViewById(R.main.gallery_item_two_text);
					// The second slot is hidden when the count is odd and this is the last page.
					if (i < activitys.size()) {
						tv.setText((String) activitys.get(i).get(
								"activity_title"));
						fb.display(
								iv,
								AppUtil.makeImageThumbUrl((String) activitys
										.get(i).get("image_url")), 240, 180);
						item.setTag(activitys.get(i).get("activity_id"));
						item.setOnClickListener(activityClickListener);
					} else {
						// 隐藏第二个优惠
						item.setVisibility(View.INVISIBLE);
					}
					container.addView(view);
					return view;
				}

				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) {
					if (observer != null) {
						super.unregisterDataSetObserver(observer);
					}
				}
			});
		}

		// 显示底层容器
		rootView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAjaxFail(String message, String tag) {
		// The error message is dropped and only the tag reaches onAjaxError; rootView is not made
		// visible here.
		onAjaxError(tag);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// 判断是否退出程序
		Uri uri = getIntent().getData();
		// A launch URI whose flag query parameter is outApp ends both the activity and the
		// process.
		if (uri != null) {
			String flag = uri.getQueryParameter("flag");
			if (flag != null) {
				if ("outApp".equals(flag)) {// 退出程序
					finish();
					System.exit(0);
					// Returns so the title is not updated on the way out.
					return;
				}
			}
		}
		// Runs on every start, so the title picks up cityName after a city change.
		setTitleText("壹卡 - " + cityName);
	}
}
