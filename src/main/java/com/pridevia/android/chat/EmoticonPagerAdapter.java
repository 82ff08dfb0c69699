/*
 * Holds a list of prebuilt emoticon grid pages and hands them to a ViewPager by index. Pages are
 * added once through addView, and the pager then attaches and detaches them as the user swipes.
 */
package com.pridevia.android.chat;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of emoticon grids, shown in the order of their page index.
 */
public class EmoticonPagerAdapter extends PagerAdapter {

	/**
	 * List order is page order. Pages that destroyItem removes from the pager stay in this list,
	 * so instantiateItem can attach the same View again.
	 */
	private final List<View> viewList = new ArrayList<View>();

	/**
	 * Adds the page at its index. A page that is already held is not added again, and false is
	 * returned.
	 */
	public boolean addView(View v, int position) {
		if (viewList.contains(v)) {
			return false;
		}
		// Inserting shifts later pages up by one. A position above the current size makes
		// ArrayList throw IndexOutOfBoundsException, so positions must run 0, 1, 2 and so on.
		viewList.add(position, v);
		return true;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View view = viewList.get(position);
		((ViewPager) collection).addView(view);
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
