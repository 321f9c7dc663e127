/*
 * A ListView that asks its listener for the next page once its last row is on screen, and shows a
 * spinner in a footer meanwhile. The loading flag stops further requests until
 * onLoadMoreComplete() clears it. The allLoaded flag stops them for good, and setting it to true
 * also clears loading and hides the spinner.
 */
package com.talnomex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that asks its OnLoadMoreListener for the next page when its last row comes into view, and shows
 * a progress footer until onLoadMoreComplete(). After allLoaded() (or setAllLoaded(true)) it asks no more.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private final ProgressBar progress;
	private boolean loading;
	private boolean allLoaded;

	public LoadMoreListView(Context context) {
		this(context, null);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FrameLayout footer = new FrameLayout(context);
		progress = new ProgressBar(context);
		progress.setVisibility(View.GONE);
		footer.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The footer is added as not selectable, so tapping the spinner does nothing. It still
		// counts in totalItemCount, which is why onScroll compares against getFooterViewsCount().
		addFooterView(footer, null, false);
		// The view is its own scroll listener, so a caller's setOnScrollListener would replace it
		// and stop page loads.
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public void onLoadMoreComplete() {
		loading = false;
		progress.setVisibility(View.GONE);
	}

	public void allLoaded() {
		setAllLoaded(true);
	}

	public void setAllLoaded(boolean allLoaded) {
		this.allLoaded = allLoaded;
		if (allLoaded) {
			onLoadMoreComplete();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Because the footer is counted, an empty adapter gives a total of 1, which is not above
		// the footer count, so nothing loads. With 10 rows plus the footer the total is 11, so
		// first 5 plus 6 visible reaches 11 and a load fires.
		if (onLoadMoreListener != null && !loading && !allLoaded && totalItemCount > getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// The flag is set before the listener runs, so scroll callbacks that arrive during the
			// load do not ask again.
			loading = true;
			progress.setVisibility(View.VISIBLE);
			onLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
