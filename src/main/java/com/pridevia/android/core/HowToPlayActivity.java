/*
 * Shows the how-to-play pages in a ViewPager and keeps a row of dot images in step with the
 * current page. It picks one of two banners depending on whether the welcome screen launched it.
 * The start button acts like back, and back goes to the hosting tab widget when there is one.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.pridevia.android.howToPlay.HowToPlayPagerAdapter;
import com.pridevia.radio.R;

public class HowToPlayActivity extends Activity {
	
	private static final String TAG = "HowToPlayActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.how_to_play_layout);
		
		// A missing extra reads as false, which shows the options banner.
		boolean fromWelcome = this.getIntent().getBooleanExtra(WelcomeActivity.CALLED_FROM_WELCOME, false);
		
		View fromWelcomeView = this.findViewById(R.id.howToPlayFromWelcome);
		View fromOptionsView = this.findViewById(R.id.howToPlayFromOptionsBannerText);
		
		if (fromWelcome) {
			fromWelcomeView.setVisibility(View.VISIBLE);
			fromOptionsView.setVisibility(View.GONE);
		} else {
			fromWelcomeView.setVisibility(View.GONE);
			fromOptionsView.setVisibility(View.VISIBLE);
		}
		
		// Must be set before any page change fires. Each child of this group is treated as one
		// ImageView dot per page.
		_swipeIndicator = (ViewGroup)this.findViewById(R.id.howToPlaySwipeDots);
		
		ViewPager viewPager = (ViewPager)this.findViewById(R.id.howToPlayPager);
		HowToPlayPagerAdapter adapter = new HowToPlayPagerAdapter(this);
		viewPager.setAdapter(adapter);
		
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// For example, with three dots and position 1, dots 0 and 2 get the grey image and
				// dot 1 gets the white one.
				for (int i = 0; i < _swipeIndicator.getChildCount(); i++) {
					ImageView iv = (ImageView)_swipeIndicator.getChildAt(i);
					iv.setImageDrawable(i == position ? getIndicatorOnImage() : getIndicatorOffImage());
				}
				_swipeIndicator.requestLayout();
			}
		});
		
		CheckBox startButton = (CheckBox)findViewById(R.id.howToPlayStartButton);
		startButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HowToPlayActivity.this.onBackPressed();
				}
			}
		);
	}
	
	/**
	 * Each drawable is loaded once and then shared by every dot.
	 */
	private Drawable getIndicatorOffImage() {
		return _indicatorOffImage == null ?
				(_indicatorOffImage = getResources().getDrawable(R.drawable.how_to_play_swipe_dot_grey)) :
					_indicatorOffImage;
	}
	private Drawable getIndicatorOnImage() {
		return _indicatorOnImage == null ?
				(_indicatorOnImage = getResources().getDrawable(R.drawable.how_to_play_swipe_dot_white)) :
					_indicatorOnImage;
	}
	private Drawable _indicatorOffImage;
	private Drawable _indicatorOnImage;
	private ViewGroup _swipeIndicator;
	
	@Override
	public void onBackPressed() {
		// getParent is non-null only when the activity is hosted in a tab widget, and that parent
		// is cast to PrideviaTabWidget.
		PrideviaTabWidget tabWidget = (PrideviaTabWidget)this.getParent();
		if (tabWidget != null) {
			tabWidget.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
	
}
