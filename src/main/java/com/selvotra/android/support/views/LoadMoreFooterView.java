package com.selvotra.android.support.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvotra.android.util.DisplayUtil;

/**
 * A "load more" footer for a list. While shown, it tells the listener each time it scrolls into
 * view, and when it is clicked. The listener is the context passed to the constructor.
 */
public class LoadMoreFooterView {

	public interface LoadMoreFooterViewListener {
		void onLoadMoreAppear(View view);

		void onLoadMoreClick(View view);
	}

	private LoadMoreFooterViewListener listener;
	private LinearLayout footerView;
	private TextView textView;
	private boolean shown = true;
	/**
	 * Whether the footer was in view at the last scroll, so it is reported once per appearance.
	 */
	private boolean inView = false;

	public LoadMoreFooterView(Context context) {
		// The context must implement LoadMoreFooterViewListener, or this cast throws
		// ClassCastException.
		listener = (LoadMoreFooterViewListener) context;
		// The outer layout stays in the list; hiding the text collapses it to nothing.
		footerView = new LinearLayout(context);
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setText("正在加载更多...");
		footerView.addView(textView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(context, 48)));
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLoadMoreClick(v);
			}
		});
	}

	public View getFooterView() {
		return footerView;
	}

	/**
	 * Adds the footer to the list, which must happen before the list gets its adapter.
	 */
	public void bind(ListView listView) {
		// Not selectable (false), so list item clicks never fire for it, and its data is null.
		listView.addFooterView(footerView, null, false);
		// Replaces any scroll listener the list already had.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The footer counts in totalItemCount. Example: first 5, visible 6, total 11 gives
				// 11 >= 11, so it is in view.
				boolean visible = shown && visibleItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount;
				if (visible && !inView) {
					inView = true;
					listener.onLoadMoreAppear(footerView);
				} else if (!visible) {
					inView = false;
				}
			}
		});
	}

	public void hide() {
		shown = false;
		// Reset here so the first appearance after the next show is reported again.
		inView = false;
		textView.setVisibility(View.GONE);
	}

	public void show() {
		shown = true;
		textView.setVisibility(View.VISIBLE);
	}
}
