/*
 * Wraps ViewPager with a flag. When the flag is false, the pager neither intercepts nor consumes
 * any touch, so swipes do nothing while taps and scrolls still reach the current page's views.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; the pages still get their touches then.
 */
public class PrideviaViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public PrideviaViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The && short-circuits, so ViewPager's own handler is not called while paging is off, and
		// returning false leaves the event unconsumed.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Never intercepting while paging is off lets child views keep every touch, horizontal
		// drags included.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
