/*
 * Draws a two-colour meter for a rock value clamped to -100..100, and tells one listener after
 * every set. The fill axis is chosen from the view's current width and height on each draw, so one
 * view can fill either way depending on its size.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A meter for the on-air track's rock value, from -100 (all sucks) to 100 (all rocks). The bar
 * fills along the view's longer side: empty at -100, half at 0, full at 100.
 */
public class RockmeterView extends View {

	public static final int MIN_ROCK_VALUE = -100;
	public static final int MAX_ROCK_VALUE = 100;

	/**
	 * Told of every setRockValue, even when the value is unchanged.
	 */
	public interface OnRockValueChangedListener {
		void onRockValueChanged(RockmeterView rockmeter);
	}

	/**
	 * Always inside -100..100 because setRockValue clamps it. It starts at 0, which draws half
	 * full.
	 */
	private int rockValue;

	private OnRockValueChangedListener onRockValueChangedListener;

	private final Paint emptyPaint = new Paint();
	private final Paint fullPaint = new Paint();

	public RockmeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		emptyPaint.setColor(Color.DKGRAY);
		fullPaint.setColor(Color.GREEN);
	}

	public int getRockValue() {
		return rockValue;
	}

	/**
	 * Values outside -100..100 are held at the nearer end.
	 */
	public void setRockValue(int rockValue) {
		// Example: 250 becomes 100 and -130 becomes -100.
		this.rockValue = Math.max(MIN_ROCK_VALUE, Math.min(MAX_ROCK_VALUE, rockValue));
		invalidate();
		// Runs after the field is set, so a listener reading getRockValue sees the clamped new
		// value.
		if (onRockValueChangedListener != null) {
			onRockValueChangedListener.onRockValueChanged(this);
		}
	}

	public void setOnRockValueChangedListener(OnRockValueChangedListener listener) {
		this.onRockValueChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		// Maps the value to 0..1; for 50, (50 + 100) / 200 = 0.75. The float cast keeps the
		// division from truncating to 0.
		final float fraction = (rockValue - MIN_ROCK_VALUE) / (float) (MAX_ROCK_VALUE - MIN_ROCK_VALUE);
		// The empty colour covers the whole view first, and the filled part is drawn over it.
		canvas.drawRect(0, 0, width, height, emptyPaint);
		// A square view counts as wide. For a tall 40 by 200 view at 0.75, the fill starts at y 50
		// and runs to the bottom.
		if (width >= height) {
			canvas.drawRect(0, 0, width * fraction, height, fullPaint);
		} else {
			// A standing meter fills from the bottom.
			canvas.drawRect(0, height * (1 - fraction), width, height, fullPaint);
		}
	}
}
