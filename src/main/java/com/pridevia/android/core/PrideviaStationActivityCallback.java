package com.pridevia.android.core;

import android.os.Handler;

/**
 * This interface lets the controllers of the views held by the station activity interact with each
 * other and control the whole group of views as one unit. 
 *
 */
public interface PrideviaStationActivityCallback
{
    /**
     * Shows the mini on-air view.
     */
    void showMiniOnAirView();
    
    /**
     * Shows the mini on-air view.
     * @param animate Set to <code>true</code> if the view's visibility should be changed using
     * animation.
     */
    void showMiniOnAirView(boolean animate);
    
    /**
     * Hides the mini on-air view.
     */
    void hideMiniOnAirView();
    
    /**
     * Hides the mini on-air view.
     * @param animate Set to <code>true</code> if the view's visibility should be changed using
     * animation.
     */
    void hideMiniOnAirView(boolean animate);
    
    /**
     * @return <code>true</code> if the mini on-air view is currently visible.
     */
    boolean isMiniOnAirViewVisible();
    
    /**
     * Shows the page navigation icons.
     */
    void showPageIconHolder();
    
    /**
     * Hides the page navigation icons.
     */
    void hidePageIconHolder();
    
    /**
     * @return <code>true</code> if the page navigation icons are currently visible.
     */
    boolean isPageIconHolderVisible();
    
    /**
     * @return the UI thread handler object for this activity.
     */
    Handler getUiThreadHandler();
    
    /**
     * Enable the ability to page between views.
     */
    void enableSwipePaging();
    
    /**
     * Disable the ability to page between views.
     */
    void disableSwipePaging();
}
