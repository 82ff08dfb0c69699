/*
 * Drives a swipe area built on a ViewPager whose adapter rotates its page list, so swiping past
 * either end wraps around. The adapter keeps pages in display order in a linked list and maps each
 * view to the fixed logical index it was added with. Slot selections are turned into that logical
 * index before they reach the controller's onPageSelected. That method toggles the mini on-air
 * view, ends and starts timed tracking events, notifies per-page listeners and moves the icon
 * strip. Logical indexes 0, 1 and 2 are tracked as the on-air, vote list and chat pages, and
 * lastSelectedPage, starting at 0, is shared by selection, tracking and visibility callbacks.
 */
package com.pridevia.controllers;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;

import com.pridevia.android.core.PrideviaAnimations;
import com.pridevia.android.core.Tracking;
import com.pridevia.radio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PrideviaSwipeController extends PrideviaAbstractController {

    protected static final String TAG = PrideviaSwipeController.class.getSimpleName();

    private PrideviaPagerAdapter pageAdapter = new PrideviaPagerAdapter();

    /**
     * Listener lists are keyed by logical page index, not by the pager's current slot, so a page
     * keeps its listeners across rotations.
     */
    public Map<Integer, List<PageChangeListener>> pageChangeListeners = new HashMap<Integer, List<PageChangeListener>>();

    private ViewGroup swipeView;
    private ViewPager pager;
    private SwipePageIconSet iconHolder;
    private View miniOnAirView;

    /**
     * Holds the logical index of the last selected page; it starts at 0, so before any swipe the
     * on-air page counts as current for tracking.
     */
    private int lastSelectedPage;
    private Tracking tracking;

    /**
     * Callback for subscribers to receive events when their page becomes active or inactive
     */
    public static interface PageChangeListener {
        public void onSelected();
        public void onUnselected();
    }

    public PrideviaSwipeController(Context context, ViewPager pager, ViewGroup view, View miniOnAirView) {
        super(context);
        this.tracking = Tracking.get(context);
        this.pager = pager;
        this.swipeView = view;
        this.miniOnAirView = miniOnAirView;

        // set up pager adapter
        pager.setAdapter(pageAdapter);
        // The adapter is also the page-change listener, so it can rotate pages before the
        // controller hears of a selection.
        pager.setOnPageChangeListener(pageAdapter);

        view.addView(miniOnAirView);
        // The mini view starts hidden, which matches the initial logical page 0 where it stays
        // hidden.
        hideMiniOnAirView(true);

        View iconsContainer = view.findViewById(R.id.swipeIconsContainer);
        iconHolder = new SwipePageIconSet(iconsContainer);
    }

    /**
     * Returns true whenever pageIndex is below the page count, even if the adapter finds no view
     * with that logical index; a negative index also passes this check.
     */
    public boolean setPage(int pageIndex) {
        boolean result = false;
        if(pageIndex < pageAdapter.getCount()) {
            pageAdapter.setPage(pageIndex);
            result = true;
        }

        return result;
    }

    /**
     * A position's list is created on first use; registering the same listener twice for one
     * position adds it once, but it may sit under several positions.
     */
    public void registerPageChangeListener(PageChangeListener listener, int pagePosition) {
        List<PageChangeListener> listeners = pageChangeListeners.get(pagePosition);
        if(listeners == null) {
            listeners = new ArrayList<PageChangeListener>();
            pageChangeListeners.put(pagePosition, listeners);
        }

        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the listener from every position's list and returns true if it was found under at
     * least one.
     */
    public boolean unregisterPageChangeListeners(PageChangeListener listener) {
        boolean result = false;
        for (Integer pos : pageChangeListeners.keySet()) {
            List<PageChangeListener> listeners = pageChangeListeners.get(pos);
            if(listeners != null && listeners.contains(listener)) {
                result = true;
                listeners.remove(listener);
            }
        }

        return result;
    }

    /**
     * Listeners of the page being left hear onUnselected before the new page's listeners hear
     * onSelected; positions with no list are skipped. If both positions are equal, that page's
     * listeners get both calls, unselected first.
     */
    private void notifyPageChangeListeners(int newPosition, int lastPosition) {
        List<PageChangeListener> newPositionListenersList = pageChangeListeners.get(newPosition);
        List<PageChangeListener> oldPositionListenersList = pageChangeListeners.get(lastPosition);
        if(oldPositionListenersList != null) {
            for (PageChangeListener listener : oldPositionListenersList) {
                listener.onUnselected();
            }
        }

        if(newPositionListenersList != null) {
            for (PageChangeListener listener : newPositionListenersList) {
                listener.onSelected();
            }
        }
    }

    /**
     * Receives logical indexes only, through the adapter. Example: a move from 0 to 2 shows the
     * mini view, while a move from 1 to 2 leaves it as it is.
     */
    public void onPageSelected(int position) {
        Log.v(TAG, "onPageSelected: " + position);

        if (position == 0) {
            hideMiniOnAirView(true);
        } else if (position == 1 && lastSelectedPage == 0 || position == 2 && lastSelectedPage == 0) {
            showMiniOnAirView(true);
        }

        // Tracking and listeners read lastSelectedPage as the previous page, so it is updated only
        // after both have run.
        doSwipeTracking(lastSelectedPage, position);
        notifyPageChangeListeners(position, lastSelectedPage);
        lastSelectedPage = position;
        iconHolder.setSelected(position);
    }

    /**
     * Ends the timed event of the page left and starts a timed one for the page entered; indexes
     * outside 0 to 2 log nothing. Example: a move from 1 to 2 ends VOTE_LIST and starts CHAT.
     */
    private final void doSwipeTracking(int prevPage, int newPage) {
        if (prevPage == 0) {
            tracking.endTimedEvent(Tracking.Event.NAVIGATION_STATION_ON_AIR);
        } else if (prevPage == 1) {
            tracking.endTimedEvent(Tracking.Event.NAVIGATION_STATION_VOTE_LIST);
        } else if (prevPage == 2) {
            tracking.endTimedEvent(Tracking.Event.NAVIGATION_STATION_CHAT);
        }

        if (newPage == 0) {
            tracking.logEvent(Tracking.Event.NAVIGATION_STATION_ON_AIR, true);
        } else if (newPage == 1) {
            tracking.logEvent(Tracking.Event.NAVIGATION_STATION_VOTE_LIST, true);
        } else if (newPage == 2){
            tracking.logEvent(Tracking.Event.NAVIGATION_STATION_CHAT, true);
        }
    }

    /**
     * The position given here is the logical index the view keeps for selection, listeners and
     * setPage; pages enter the pager in the order they are added.
     */
    public boolean addView(View v, int position) {
        return pageAdapter.addView(v, position);
    }

    public void hideMiniOnAirView(boolean animate) {
        miniOnAirView.setVisibility(View.GONE);
        if(animate) {
            miniOnAirView.startAnimation(PrideviaAnimations.slideUp());
        }
    }

    public void showMiniOnAirView(boolean animate) {
        miniOnAirView.setVisibility(View.VISIBLE);
        if(animate) {
            miniOnAirView.startAnimation(PrideviaAnimations.slideDown());
        }
    }

    public boolean isMiniOnAirViewVisible() {
        return miniOnAirView.getVisibility() == View.VISIBLE;
    }

    public void hidePageIconHolder() {
        iconHolder.hide();
    }

    public void showPageIconHolder() {
        iconHolder.show();
    }

    public boolean isPageIconHolderVisible() {
        return iconHolder.isVisible();
    }

    @Override
    public void close() {
        super.close();
        // Runs after super.close(); once the lists are cleared, no page listener is notified
        // again.
        pageChangeListeners.clear();
    }

    @Override
    public void onReadyAndVisible(){
        super.onReadyAndVisible();

        // Restarts the timed event for the page that was current when onNoLongerVisible last ended
        // it.
        if(lastSelectedPage == 0) {
            tracking.logEvent(Tracking.Event.NAVIGATION_STATION_ON_AIR, true);
        }
        else if(lastSelectedPage == 1) {
            tracking.logEvent(Tracking.Event.NAVIGATION_STATION_VOTE_LIST, true);
        }
        else if(lastSelectedPage == 2) {
            tracking.logEvent(Tracking.Event.NAVIGATION_STATION_CHAT, true);
        }
        
        // With three pages added, slot 1 is the middle slot, so both neighbours can be reached
        // without selecting an edge slot that triggers rotation.
        pager.setCurrentItem(1);
    }
    
    @Override
    public void onNoLongerVisible(){
    	super.onNoLongerVisible();
    	
    	// Only the current page's event needs ending here, since doSwipeTracking ended the events
    	// of pages left earlier.
    	if(lastSelectedPage == 0) {
            tracking.endTimedEvent(Tracking.Event.NAVIGATION_STATION_ON_AIR);
        }
        else if(lastSelectedPage == 1) {
        	tracking.endTimedEvent(Tracking.Event.NAVIGATION_STATION_VOTE_LIST);
        }
        else if(lastSelectedPage == 2) {
        	tracking.endTimedEvent(Tracking.Event.NAVIGATION_STATION_CHAT);
        }
    }

    @Override
    public void onLeaveStation() {
        super.onLeaveStation();
    }

    /**
     * A set of checkable icons of which one is selected at a time.
     */
    public static class PageIconSet<T> {
        private final List<T> icons = new ArrayList<T>();
        /**
         * Starts at 0 even when the list is empty or nothing is checked; setSelected unchecks
         * whatever icon sits at this index.
         */
        private int currentPosition;

        public PageIconSet() {}

        public PageIconSet(List<T> initialIcons) {
            for(T icon : initialIcons) {
                icons.add(icon);
            }
        }

        /**
         * An out-of-range defaultPosition leaves currentPosition at 0 and checks no icon.
         */
        public PageIconSet(List<T> initialIcons, int defaultPosition) {
            this(initialIcons);
            if(defaultPosition < icons.size()) {
                setSelected(defaultPosition);
            }
        }

        /**
         * Every T must implement Checkable, because both icons are cast. The previous icon is
         * unchecked before the new one is checked, so passing the current position leaves that
         * icon checked. A position at or above the icon count is ignored.
         */
        public void setSelected(int position) {
            if(position < icons.size()) {
                T lastIcon = icons.get(currentPosition);
                ((Checkable) lastIcon).setChecked(false);

                T currentIcon = icons.get(position);
                ((Checkable) currentIcon).setChecked(true);
                currentPosition = position;
            }
        }

        public int getSelectedPosition() {
            return currentPosition;
        }

        public T getSelected() {
            return icons.get(currentPosition);
        }

        public void addIcon(T icon) {
            icons.add(icon);
        }

        /**
         * Later icons shift down one index, but currentPosition is not adjusted.
         */
        public void removeIcon(T icon) {
            icons.remove(icon);
        }
    }

    /**
     * Holds three page icons plus a parallel set of three arrow indicators, and checks the
     * matching icon and arrow together on each selection.
     */
    public static class SwipePageIconSet extends PageIconSet<CompoundButton> {
        /**
         * Kept as a separate PageIconSet so that its own currentPosition tracks the arrows.
         */
        private final PageIconSet<CompoundButton> indicators = new PageIconSet<CompoundButton>();
        private final View rootView;

        public SwipePageIconSet(View container) {
            this.rootView = container;

            // configure main icons
            CompoundButton onAirIcon = (CheckBox) container.findViewById(R.id.onAirIcon);
            CompoundButton voteIcon = (CheckBox) container.findViewById(R.id.voteIcon);
            CompoundButton chatIcon = (CheckBox) container.findViewById(R.id.chatIcon);
            addIcon(onAirIcon);
            addIcon(voteIcon);
            addIcon(chatIcon);

            // configure icon indicators
            CompoundButton arrowOne = (CompoundButton) container.findViewById(R.id.arrowIndicatorPosOne);
            CompoundButton arrowTwo = (CompoundButton) container.findViewById(R.id.arrowIndicatorPosTwo);
            CompoundButton arrowThree = (CompoundButton) container.findViewById(R.id.arrowIndicatorPosThree);
            indicators.addIcon(arrowOne);
            indicators.addIcon(arrowTwo);
            indicators.addIcon(arrowThree);

            // Checks icon 0 and arrow 0, matching lastSelectedPage starting at 0.
            setSelected(0);
        }

        @Override
        public void setSelected(int position) {
            // The arrows follow the icons; a position of three or more is ignored by both sets.
            super.setSelected(position);
            indicators.setSelected(position);
        }

        public void hide() {
            rootView.setVisibility(View.GONE);
        }

        public void show() {
            rootView.setVisibility(View.VISIBLE);
        }

        public boolean isVisible() {
            return rootView.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Holds the same three icons as SwipePageIconSet, without the arrow indicators.
     */
    public static class SwipePageIndicatorSet extends PageIconSet<CompoundButton> {
        private final View rootView;

        public SwipePageIndicatorSet(View container) {
            this.rootView = container;

            // configure main icons
            CheckBox onAirIcon = (CheckBox) container.findViewById(R.id.onAirIcon);
            CheckBox voteIcon = (CheckBox) container.findViewById(R.id.voteIcon);
            CheckBox chatIcon = (CheckBox) container.findViewById(R.id.chatIcon);
            addIcon(onAirIcon);
            addIcon(voteIcon);
            addIcon(chatIcon);

            setSelected(0);
        }

        public void hide() {
            rootView.setVisibility(View.GONE);
        }

        public void show() {
            rootView.setVisibility(View.VISIBLE);
        }

        public boolean isVisible() {
            return rootView.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Serves as both adapter and page-change listener. viewList holds the current display order,
     * and positionMap holds each view's fixed logical index.
     */
    private class PrideviaPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private LinkedList<View> viewList = new LinkedList<View>();
        private Map<View, Integer> positionMap = new HashMap<View, Integer>();

        /**
         * Scans the map for the view whose logical index equals index, then looks up where
         * rotation has put it. Example: with viewList [C,A,B] and A added at logical 0, setPage(0)
         * moves the pager to slot 1.
         */
        public boolean setPage(int index) {
            // get the item that corresponds with this index from the map
            View v = null;
            for(Map.Entry<View, Integer> entry : positionMap.entrySet()){
                // The Integer value is unboxed for the comparison, so == compares values.
                if(entry.getValue() == index) {
                    v = entry.getKey();
                    break;
                }
            }

            if(v != null && viewList.contains(v)) {
                int pos = viewList.indexOf(v);
                if(pos != -1) {
                    pager.setCurrentItem(pos);
                    return true;
                }
            }
            
            return false;
        }

        /**
         * A view added twice keeps only its last logical index in the map but appears twice in the
         * list.
         */
        public boolean addView(View v, int position) {
            positionMap.put(v, position);
            return viewList.add(v);
        }

        @Override
        public int getItemPosition(Object object) {
            // After a rotation this returns each page's new slot, so the ViewPager moves pages
            // rather than keeping their old slots; a view not in the list yields -1, which
            // PagerAdapter reads as POSITION_UNCHANGED.
            return viewList.indexOf(object);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // Adds the view at the requested slot, which relies on viewList order matching the
            // pager's slots.
            View view = viewList.get(position);
            ((ViewPager) collection).addView(view, position);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so restoreState has nothing to restore.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Moves one page from the far end so the selected page shifts inward by one slot. Example
         * with [A,B,C]: selecting slot 0 gives [C,A,B] with A at slot 1, and selecting slot 2
         * gives [B,C,A] with C at slot 1.
         */
        private void rearrangePages(int position) {
            if (position == 0) {
                View lastPage = viewList.removeLast();
                viewList.addFirst(lastPage);
                notifyDataSetChanged();
            } else if (position == viewList.size() - 1) {
                View firstPage = viewList.removeFirst();
                viewList.addLast(firstPage);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // At an edge slot only the rotation happens; the controller is called only for inner
            // slots, which with three pages means slot 1.
            if(position == 0 || position == viewList.size() - 1){
                rearrangePages(position);
            } else {
                // Turns the slot into the view's logical index, so the controller never sees slot
                // numbers.
                PrideviaSwipeController.this.onPageSelected(positionMap.get(viewList.get(position)));
            }
        }
    }
}
