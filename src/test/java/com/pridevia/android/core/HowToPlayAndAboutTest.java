/*
 * Opens HowToPlayActivity two ways and checks that each entry shows its own banner and returns to
 * where it came from, then checks the About screen's title and links. From Welcome the screen is
 * followed directly; from the options the started intent is delivered to the host, and the tabs'
 * current activity is what the assertions read. swipeLeft feeds the pager drag events, and two
 * swipes move it two pages.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.radio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J18: how to play, from the welcome screen and from the options; about, from the options.
 */
@RunWith(RobolectricTestRunner.class)
public class HowToPlayAndAboutTest {

	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void howToPlayFromWelcomeSwipesAndStartsPlay() throws Exception {
		host = new AppHost();
		Activity welcome = host.follow(host.launch()).get();
		welcome.findViewById(R.id.howToPlay).performClick();
		Activity howTo = host.follow(welcome).get();
		assertEquals(View.VISIBLE, howTo.findViewById(R.id.howToPlayFromWelcome).getVisibility());
		assertEquals(View.GONE, howTo.findViewById(R.id.howToPlayFromOptionsBannerText).getVisibility());

		ViewPager pager = (ViewPager) howTo.findViewById(R.id.howToPlayPager);
		ViewGroup dots = (ViewGroup) howTo.findViewById(R.id.howToPlaySwipeDots);
		// One dot per page; after two swipes only the dot for page 2 uses the white drawable, and
		// the rest are grey.
		assertEquals(dots.getChildCount(), pager.getAdapter().getCount());
		swipeLeft(pager);
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());
		for (int i = 0; i < dots.getChildCount(); i++) {
			int dot = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals(i == 2 ? R.drawable.how_to_play_swipe_dot_white : R.drawable.how_to_play_swipe_dot_grey, dot);
		}

		howTo.findViewById(R.id.howToPlayStartButton).performClick();
		assertTrue(howTo.isFinishing());
	}

	@Test
	public void howToPlayAndAboutFromOptions() throws Exception {
		host = new AppHost();
		host.signIn("alex", "rainbow1");
		host.launch();
		Activity options = host.menu(R.id.optionsItem);

		options.findViewById(R.id.optionsHowToPlay).performClick();
		// The options screen starts the activity through the app; deliver hands that intent to the
		// host, so it comes up inside the tabs.
		host.deliver(shadowOf(host.app).getNextStartedActivity());
		Activity howTo = host.launcher.get().getCurrentActivity();
		assertTrue(howTo instanceof HowToPlayActivity);
		assertEquals(View.GONE, howTo.findViewById(R.id.howToPlayFromWelcome).getVisibility());
		assertEquals(View.VISIBLE, howTo.findViewById(R.id.howToPlayFromOptionsBannerText).getVisibility());
		howTo.findViewById(R.id.howToPlayStartButton).performClick();
		// On the options path, Start only closes HowToPlay and goes back to the same options
		// instance.
		assertEquals(options, host.launcher.get().getCurrentActivity());

		options.findViewById(R.id.optionsAboutPridevia).performClick();
		host.deliver(shadowOf(host.app).getNextStartedActivity());
		Activity about = host.launcher.get().getCurrentActivity();
		// version and revision of src/main/assets/pridevia.properties
		assertTrue(AppHost.screen(about).startsWith("[About Pridevia - v-1.0 (1)]"));
		Spanned text = (Spanned) ((TextView) about.findViewById(R.id.aboutPrideviaTextView)).getText();
		// Joins each URLSpan's target, in text order and each followed by a space, so the whole
		// link list is compared at once.
		StringBuilder links = new StringBuilder();
		for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
			links.append(link.getURL()).append(' ');
		}
		assertEquals("http://www.company.example mailto:feedback@localhost http://www.company.example/terms ", links.toString());
		about.onBackPressed();
		assertEquals(options, host.launcher.get().getCurrentActivity());
	}

	/**
	 * Drags from 10 px inside the right edge to 10 px from the left, in 20 px steps 10 ms apart;
	 * for a width w the moves go w-30, w-50, and so on while above 10, a fast drag across most of
	 * the pager, then settle lets the scroll come to rest.
	 */
	private void swipeLeft(ViewPager pager) throws InterruptedException {
		long t = 0;
		int y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
		for (int x = pager.getWidth() - 30; x > 10; x -= 20) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, y, 0));
		host.settle(300);
	}
}
