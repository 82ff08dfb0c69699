/*
 * Wraps a platform Toast whose view is the inflated custom toast layout, so text goes to that
 * layout's label rather than through Toast.setText. makeText mirrors the platform factory but
 * always centers the toast with no offset; show displays it.
 */
package com.pridevia.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevia.radio.R;

public class PrideviaToast 
{
	/**
	 * Passed straight to Toast.setDuration.
	 */
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = Toast.LENGTH_LONG;
	
	private final Toast toast;
	private final View rootView;
	private final TextView text;
	
	public void setText(final CharSequence s)
	{
		text.setText(s);
	}
	
	public void setDuration(int duration)
	{
		toast.setDuration(duration);
	}
	
	public void setGravity(int gravity, int xOffset, int yOffset)
	{
		toast.setGravity(gravity, xOffset, yOffset);
	}
	
	public PrideviaToast(Context context)
	{
		// The Toast is created bare rather than through Toast.makeText, so it has no view until
		// setView below.
		toast = new Toast(context);
		LayoutInflater inflater = 
			         (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, since the toast itself hosts the view.
		rootView = inflater.inflate(R.layout.pridevia_toast_layout, null);
	    toast.setView(rootView);
	    text = (TextView) rootView.findViewById(R.id.toastLabel);
	}
	
    public static final PrideviaToast makeText(final Context context, final CharSequence text, final int duration) 
    {  
    	final PrideviaToast toast = new PrideviaToast(context);
    	toast.setDuration(duration);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.setText(text);
        return toast;
    }
    
    public final void show() 
    {
    	toast.show();
    }
}
