/*
 * Shows a page whose layout resource and title text both come from the launching intent's extras,
 * under the keys "page" and "title". Its left title button, labelled 返回, closes the page.
 */
package com.selvotra.android.activitys;

import android.os.Bundle;
import android.view.View;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity {
    /**
     * Layout resource ID taken from the "page" extra and returned as the content view.
     */
    private int page;
    private String title;

    @Override
    public int getContentView() {
        return page;
    }

    @Override
    protected int getBackgroundView() {
        return R.about.bg_view;
    }

    @Override
    public String getTitleText() {
        return title;        // 页面标题
    }

    @Override
    public String getLeftButtonText() {
        return "返回";
    }

    @Override
    protected void initView() {
        super.initView();
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry extras, or getExtras() returns null and the next line throws. Both
        // fields are filled before super.onCreate runs, so any call it makes to getContentView or
        // getTitleText sees the passed values instead of 0 and null.
        Bundle data = getIntent().getExtras();
        page = data.getInt("page");        // 页面ID
        title = data.getString("title");      // 页面标题

        super.onCreate(savedInstanceState);
    }


}
