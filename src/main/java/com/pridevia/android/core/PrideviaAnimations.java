/*
 * Factory methods for the app's shared view animations: a scale pulse, and a vertical slide out or
 * in by the view's own height. Nothing is cached, so a listener or fill setting on one returned
 * animation never affects another caller.
 */
package com.pridevia.android.core;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Shared view animations. Each call returns a new Animation, so callers can set their own
 * listeners.
 */
public final class PrideviaAnimations {

	/**
	 * Milliseconds per pass. Changing it scales the whole pulse; for example, 200 gives 800 ms.
	 */
	private static final int PULSE_DURATION = 250;

	private static final int SLIDE_DURATION = 300;

	private PrideviaAnimations() {
	}

	/**
	 * Grows to 1.2 about the centre and back, twice: 4 passes of 250 ms ending at full size.
	 */
	public static Animation pulse() {
		final Animation pulse = new ScaleAnimation(1, 1.2f, 1, 1.2f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pulse.setDuration(PULSE_DURATION);
		pulse.setRepeatCount(3);
		pulse.setRepeatMode(Animation.REVERSE);
		return pulse;
	}

	/**
	 * Moves a view up by its own height, out of its place.
	 */
	public static Animation slideUp() {
		// Y values relative to self are fractions of the view's height, so going from 0 to -1
		// moves the view up one full height while X stays 0. Without setFillAfter, the view shows
		// at its layout place again once the slide ends.
		final Animation slide = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		slide.setDuration(SLIDE_DURATION);
		return slide;
	}

	/**
	 * Moves a view down from one own height above into its place.
	 */
	public static Animation slideDown() {
		// Going from -1 to 0 starts one height above and ends at the laid-out position, so no fill
		// setting is needed to keep it there.
		final Animation slide = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slide.setDuration(SLIDE_DURATION);
		return slide;
	}
}
