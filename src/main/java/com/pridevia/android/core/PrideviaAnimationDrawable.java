/*
 * Copies the frames and per-frame durations of another AnimationDrawable, then reports the
 * animation's start and end to an optional listener. On start, the listener is told at once, and
 * again after a Handler delay equal to the sum of all frame durations. The end callback comes from
 * that timer, not from watching the frames.
 */
package com.pridevia.android.core;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public class PrideviaAnimationDrawable extends AnimationDrawable {
	
	public interface PrideviaAnimationDrawableListener {
		void onAnimationStart(PrideviaAnimationDrawable d);
		void onAnimationEnd(PrideviaAnimationDrawable d);
	}

	private Handler handler = new Handler();
	private PrideviaAnimationDrawableListener animationListener; 

    public PrideviaAnimationDrawable (AnimationDrawable a) {
        for (int i = 0; i < a.getNumberOfFrames(); i++) {
            this.addFrame(a.getFrame(i), a.getDuration(i));
        }
    }
    
    public int getDuration() {
    	// Example: frames of 100, 100 and 200 ms give 400.
    	int duration = 0;
    	for (int i=0; i<getNumberOfFrames(); i++) {
    		duration += getDuration(i);
    	}
    	return duration;
    }
    
    public void setAnimationListener(PrideviaAnimationDrawableListener l) {
    	this.animationListener = l;
    }
    
    @Override
    public void start() {
        super.start();
        if (this.animationListener!=null) {
        	this.animationListener.onAnimationStart(this);
        }
        // notify the listener once all frames have been shown
        handler.postDelayed(new Runnable() {
            public void run() {
            	// The listener is read when the timer fires, so the end callback goes to whichever
            	// listener is set then, and none if it has been cleared.
            	if (animationListener!=null) {
            		animationListener.onAnimationEnd(PrideviaAnimationDrawable.this);
            	}
            }
        }, this.getDuration());
    }
	  
}
