/*
 * Draws the rocket drawable at a screen position given by setX and setY, and converts that
 * position into this view's own coordinates in onDraw. startAnimation turns drawing on and
 * animates the whole panel, so the rocket moves with it. clear turns drawing off and drops the
 * animation. Callers set the position before startAnimation, because the setters do not redraw.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

import com.pridevia.radio.R;

/**
 * A full-screen overlay that draws the launched rocket at a screen position while its animation
 * runs. It is not clickable, so touches pass through to the views beneath.
 */
public class PrideviaPanel extends View {

	private final Drawable rocket;

	/** Screen coordinates of the rocket's top left corner */
	private int x;
	private int y;

	/** Whether the rocket is drawn; from startAnimation until clear */
	private boolean showing;

	/**
	 * Reused on every draw for getLocationOnScreen, so drawing allocates no array.
	 */
	private final int[] location = new int[2];

	public PrideviaPanel(Context context) {
		super(context);
		// Loaded once. Its intrinsic size sets the drawn size.
		rocket = getResources().getDrawable(R.drawable.powerup_rocket_large);
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	/**
	 * Shows the rocket at the set position and moves the whole panel by the animation.
	 */
	@Override
	public void startAnimation(Animation animation) {
		showing = true;
		// showing is set first, so the redraw requested here already includes the rocket.
		invalidate();
		super.startAnimation(animation);
	}

	/**
	 * Stops any animation and draws nothing until the next startAnimation.
	 */
	public void clear() {
		showing = false;
		clearAnimation();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (showing) {
			// The position is on screen; the panel may not start at the screen's corner.
			getLocationOnScreen(location);
			// Example: a rocket at screen (200, 300) on a panel whose corner is at screen (0, 75)
			// gets bounds starting at (200, 225).
			int left = x - location[0];
			int top = y - location[1];
			rocket.setBounds(left, top, left + rocket.getIntrinsicWidth(), top + rocket.getIntrinsicHeight());
			rocket.draw(canvas);
		}
	}
}
