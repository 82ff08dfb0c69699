package com.pridevia.android.buttons;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Button to be used as the developers heart button
 *  
 *
 */
public class RocksButton extends PrideviaCheckBox {

	/**
	 * @param context
	 */
	public RocksButton(Context context) {
		// Every constructor defers to PrideviaCheckBox; init is overridden to do nothing.
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public RocksButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public RocksButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pridevia.android.buttons.PrideviaCheckBox#init()
	 */
	@Override
	public void init() {
	}
}
