/*
 * Personal space screen that only supplies its layout, background view and title, selects the my
 * tab and turns on setExitOnBack.
 */
package com.selvotra.android.activitys;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;

public class MySpaceActivity extends BaseActivity {

	@Override
	public int getContentView() {
		return R.layout.my_space;
	}

	@Override
	protected int getBackgroundView() {
		return R.my_space.bg_view;
	}

	@Override
	public String getTitleText() {
		return "个人空间";
	}

	@Override
	protected void initView() {
		super.initView();
		setExitOnBack(true);
		initTab(R.tab.my);
	}
}
