/*
 * An ImageButton that adds no behaviour of its own; only the one-argument constructor is public,
 * the other two are package-private.
 */
package com.pridevia.android.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class VoteImageButton extends ImageButton {

	
	public VoteImageButton(Context context) {
		super(context);
	}
	
	VoteImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	VoteImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
}
