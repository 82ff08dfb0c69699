/*
 * Builds a check box that draws no check mark, so its checked state can show only through its
 * background. Each of the three constructors runs init() after the platform CheckBox has finished
 * its own setup.
 */
package com.pridevia.android.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox that shows its state through its background only. Every constructor calls init(),
 * which subclasses may override.
 */
public class PrideviaCheckBox extends CheckBox {

	public PrideviaCheckBox(Context context) {
		super(context);
		init();
	}

	public PrideviaCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PrideviaCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Hides the platform check mark.
	 */
	public void init() {
		// A transparent color resource as the button drawable leaves the mark's area empty, while
		// CheckBox still handles clicks and the checked state.
		setButtonDrawable(android.R.color.transparent);
	}
}
