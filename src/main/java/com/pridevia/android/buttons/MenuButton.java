/*
 * A checkbox that works as a menu toggle for an optional PopupWindow: a press checks it and shows
 * the popup as a dropdown under the button, and the next press unchecks it. Touches are handled by
 * a listener installed in the constructor, and performClick does the same toggle. The popup's
 * dismiss listener posts an uncheck through the handler, so the box follows the popup however it
 * closes. Outside listeners cannot be attached, since every listener setter here discards its
 * argument.
 */
package com.pridevia.android.buttons;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

/**
 * Used for general button hooks for all dialog buttons
 *  
 *
 */
public class MenuButton extends CheckBox {
	
	
    /**
     * Created on the thread that constructs the button; dismiss callbacks post their uncheck
     * through it.
     */
    Handler h = new Handler();

	/**
	 * @return the popup
	 */
	public PopupWindow getPopup() {
		return popup;
	}

	/**
	 * @param popup the popup to set
	 */
	public void setPopup(PopupWindow popup) {
		this.popup = popup;
		this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
			public void onDismiss() {
                // sends event to our queue
            	h.post(new Runnable() {
                    public void run() {
                       setChecked(false);
                    }
                });
            }
        });
	}

	/** the popup window, if any */
	private PopupWindow popup;
	
	
	public MenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Installed through super because this class's own override throws listeners away. It acts
		// only on ACTION_DOWN and returns true for every event, so no other touch handling runs.
		super.setOnTouchListener
		(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
	                 if(isChecked()){
	                     setChecked(false);
	                 }
	                 else{
	                     setChecked(true);
	                     if(popup != null)
	                         popup.showAsDropDown(MenuButton.this);
	                 }
	            }
	             
	            return true;
			}
			
		});
	}
	
	public MenuButton(Context context, PopupWindow popup){
		
		this(context, null, 0);
		// Through setPopup, so the button is unchecked however the popup closes.
		setPopup(popup);
	}
	
	public MenuButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Requires a popup to have been set; popup is null otherwise.
	 */
	public void dismissPopup(){

		popup.dismiss();

	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
	}
	
	@Override
	public boolean performClick() {
		
	    if(this.isChecked()){
            this.setChecked(false);
            if(popup != null)
            	popup.dismiss();
        }
        else{
            this.setChecked(true);
            if(popup != null)
                popup.showAsDropDown(this);
        }
				
		return true;
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// listeners are ignored; the button handles its own touches
	}
	
	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
	}
}
