/*
 * A ScrollView holding one vertical LinearLayout. Child 0 is a status header and every later child
 * is a message, so message indexes start at 1. Touch handling keeps track of a pull that starts
 * while the view is scrolled to the top. Releasing more than PULL_DISTANCE below the start calls
 * the listener once, and the header stays shown until onRefreshComplete.
 */
package com.privenia.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Pull-to-refresh message list: one vertical list whose first child is the header, the messages
 * after it. Pulling down at the top calls the listener unless noMoreData.
 */
public class ElasticScrollView extends ScrollView {
	/**
	 * Measured in pixels, the unit of MotionEvent.getY.
	 */
	private static final int PULL_DISTANCE = 60;

	public boolean noMoreData = false;
	private LinearLayout inner;
	private TextView header;
	private RefreshListener refreshListener;
	/**
	 * Touch y where the current pull started, or -1 when no pull is being tracked because the view
	 * was not at the top.
	 */
	private float startY = -1;
	private boolean refreshing = false;

	public interface RefreshListener {
		void onRefresh();
	}

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.VERTICAL);
		header = new TextView(context);
		header.setText("下拉加载更多");
		header.setVisibility(View.GONE);
		inner.addView(header);
		addView(inner);
	}

	public void setonRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getScrollY() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture that began lower in the list starts a pull once the list reaches the top
			// during the move.
			if (startY < 0 && getScrollY() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0 && ev.getY() - startY > PULL_DISTANCE && !noMoreData) {
				header.setText("松开加载更多");
				header.setVisibility(View.VISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Example: with startY 100 and release at y 170, the gap of 70 is more than 60, so the
			// release counts as a pull.
			boolean pulled = startY >= 0 && ev.getY() - startY > PULL_DISTANCE;
			startY = -1;
			// The refreshing flag stops a second pull from calling the listener before
			// onRefreshComplete resets it.
			if (pulled && !noMoreData && !refreshing && refreshListener != null) {
				refreshing = true;
				header.setText("加载中...");
				refreshListener.onRefresh();
			} else if (!refreshing) {
				header.setVisibility(View.GONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	public void addItem(View view) {
		inner.addView(view);
	}

	/**
	 * The index counts the header, so index 1 puts the view above every message.
	 */
	public void insertItem(View view, int index) {
		inner.addView(view, index);
	}

	public void removeItem(View view) {
		inner.removeView(view);
	}

	// Removes the messages; the header stays.
	public void clearItems() {
		// With only the header present the count is 0, and nothing is removed.
		inner.removeViews(1, inner.getChildCount() - 1);
	}

	// The first message shown (its tag is the message id), or null.
	public View getFirstChild() {
		for (int i = 1; i < inner.getChildCount(); i++) {
			if (inner.getChildAt(i).getTag() != null) {
				return inner.getChildAt(i);
			}
		}
		return null;
	}

	public int getScrollHeight() {
		return inner.getHeight();
	}

	public void scrollToOffset(int x, int y) {
		scrollTo(x, y);
	}
}
