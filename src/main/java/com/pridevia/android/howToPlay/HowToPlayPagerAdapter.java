/*
 * Serves the four fixed how to play texts to a ViewPager. It inflates a fresh how_to_play_scroll
 * layout for each page the pager asks for, and removes the page when the pager lets it go. Page
 * count and order come straight from the PAGES array.
 */
package com.pridevia.android.howToPlay;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pridevia.radio.R;

/**
 * The how to play pages, one per swipe dot of the how to play screen.
 */
public class HowToPlayPagerAdapter extends PagerAdapter {

	/**
	 * The index is the page position. Adding or removing an entry changes getCount, and so the
	 * number of pages.
	 */
	private static final String[] PAGES = {
		"ON AIR\n\nListen to the station and tell it what you think of the song that is playing: "
			+ "tap Rocks or Sucks. Every vote moves the Rockmeter.",
		"WHO'S NEXT\n\nSwipe to the vote list and give the songs waiting to play +1 or -1. "
			+ "The songs with the best score play next.",
		"ROCKETS AND BOMBS\n\nOpen a song in the list to fire a rocket at it and boost it up, "
			+ "or drop a bomb on it to wipe out its score. When your rocketed song goes on air, "
			+ "everyone sees who sent it.",
		"CHAT AND FAVORITES\n\nSwipe again to chat with the other listeners. Add the songs you "
			+ "like to your favorites and vote for all of them at once."
	};

	private final LayoutInflater inflater;

	public HowToPlayPagerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return PAGES.length;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		// Nothing is cached: a page that scrolls back into range is inflated and filled again.
		View page = inflater.inflate(R.layout.how_to_play_scroll, null);
		((TextView) page.findViewById(R.id.howToPlayTextView)).setText(PAGES[position]);
		((ViewPager) collection).addView(page);
		return page;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page View itself is the key object, so pages are matched by identity.
		return view == object;
	}
}
