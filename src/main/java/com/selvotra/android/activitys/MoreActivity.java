/*
 * Screen for the More tab that sends each of ten rows to a target screen. The notice and theme
 * rows open their own screens. The other eight open AboutActivity with a layout id and a title, so
 * one generic screen shows all of those information pages.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;

public class MoreActivity extends BaseActivity {

	private android.view.View.OnClickListener buttonClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// page stays 0 for the notice and theme rows and for unknown views, which skips the
			// AboutActivity launch below.
			int page = 0;
			String title = null;
			switch (v.getId()) {
			case R.more.notice_layout:// 最新公告
				intent(NoticeListActivity.class);
				break;
			case R.more.theme_layout:// 换肤
				intent(ThemeSettingActivity.class);
				break;
			case R.more.intro_layout:// 壹卡介绍
				page = R.layout.about_intro;
				title = "壹卡介绍";
				break;
			case R.more.rule_layout:// 壹卡章程
				page = R.layout.about_rule;
				title = "壹卡章程";
				break;
			case R.more.contact_layout:// 联系我们
				page = R.layout.about_contact;
				title = "联系我们";
				break;
			case R.more.partner_layout:// 合作伙伴
				page = R.layout.about_partner;
				title = "合作伙伴";
				break;
			case R.more.kind_layout:// 壹卡种类
				page = R.layout.about_kind;
				title = "壹卡种类";
				break;
			case R.more.adv_layout:// 壹卡优势
				page = R.layout.about_adv;
				title = "壹卡优势";
				break;
			case R.more.use_layout:// 壹卡用户须知
				page = R.layout.about_use;
				title = "壹卡用户须知";
				break;
			case R.more.buy_layout:// 壹卡如何购买
				page = R.layout.about_buy;
				title = "壹卡如何购买";
				break;
			default:
				break;
			}
			// Resource ids are nonzero, so any row that set a layout passes this check;
			// AboutActivity receives the layout as page and the heading as title.
			if (page > 0) {
				Bundle data = new Bundle();
				data.putInt("page", page);
				data.putString("title", title);
				intent(AboutActivity.class, data);
			}
		}

	};

	@Override
	public int getContentView() {
		return R.layout.more;
	}

	@Override
	protected int getBackgroundView() {
		return R.more.bg_view;
	}

	@Override
	public String getTitleText() {
		return "更多";
	}

	@Override
	protected void initView() {
		super.initView();
		setExitOnBack(true);
		initTab(R.tab.more);
		// Every row that has a case in the switch is registered here with the one shared listener.
		findViewById(R.more.adv_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.theme_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.buy_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.contact_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.intro_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.kind_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.notice_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.partner_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.rule_layout).setOnClickListener(buttonClickListener);
		findViewById(R.more.use_layout).setOnClickListener(buttonClickListener);
	}
}
