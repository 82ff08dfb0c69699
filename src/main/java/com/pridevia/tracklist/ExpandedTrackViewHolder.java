/*
 * Binds one track entry to the widgets of an expanded list row and turns taps on its four buttons
 * into calls on a TrackActionListener. The adapter calls populate each time the row is shown;
 * populate fills the widgets from the entry and the user's current rocket and bomb counts, and
 * remembers the entry, station and group position. onClick then changes that remembered entry and
 * hands it, with the relevant widgets and the callback, to the listener. populate must run before
 * any click, because onClick reads the stored entry without a null check.
 */
package com.pridevia.tracklist;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.radio.R;

/**
 * View holder for the expanded items
 */
class ExpandedTrackViewHolder implements View.OnClickListener {
    /** Log tag */
    private static final String TAG = ExpandedTrackViewHolder.class.getSimpleName();

    /** Widgets */
    private final CompoundButton rocketButton;
    private final TextView rocketsRemaining;
    private final CompoundButton bombButton;
    private final TextView bombsRemaining;
    private final TextView lastPlayTimeText;
    private final TextView numPlaysText;
    private final ImageButton moreInfoButton;
    private final CompoundButton addToFavoritesButton;

    /** overlay for expanded item background */
    private final ImageView expandedOverlay;


    // for the callback we copy the current one
    private TrackListEntry entry;
    private String stationIdentity;
    private int groupPosition;

    // passed in constructor
    private final TrackActionListener listener;
    /**
     * Passed to the listener unchanged and may be null; LimitedTrackListController passes null.
     */
    private final TrackActionCallback callback;


    /**
     * Default constructor
     * @param rootView The root view
     * @param listener Track action callback listener
     * @param callback track action callback
     */
    public ExpandedTrackViewHolder(View rootView, TrackActionListener listener, TrackActionCallback callback) {
        this.listener = listener;
        this.callback = callback;

        // Every view looked up here must exist in rootView with the cast type; the four clickable
        // ones are used at once below and would throw if missing.
        this.rocketButton = (CompoundButton) rootView.findViewById(R.id.rocketButton);
        this.rocketsRemaining = (TextView) rootView.findViewById(R.id.numRocketsRemaining);

        this.bombButton = (CompoundButton) rootView.findViewById(R.id.bombButton);
        this.bombsRemaining = (TextView) rootView.findViewById(R.id.numBombsRemaining);
        this.lastPlayTimeText = (TextView) rootView.findViewById(R.id.lastPlayTimeText);
        this.numPlaysText = (TextView) rootView.findViewById(R.id.numberPlaysText);
        this.moreInfoButton = (ImageButton) rootView.findViewById(R.id.moreInfo);
        this.addToFavoritesButton = (CompoundButton) rootView.findViewById(R.id.addToFavorites);
        this.expandedOverlay = (ImageView) rootView.findViewById(R.id.expandedItemOverlay);

        // One listener serves all four buttons, so onClick tells them apart by comparing the
        // view's identity.
        rocketButton.setOnClickListener(this);
        bombButton.setOnClickListener(this);
        moreInfoButton.setOnClickListener(this);
        addToFavoritesButton.setOnClickListener(this);
    }


    /**
     * Recycled rows call this again with a different entry, so every widget's state is set on both
     * branches rather than only when a condition holds.
     */
    public void populate(TrackListEntry entry, String stationIdentity, int groupPosition) {
        Log.v(TAG, "populated entry.identity: " + entry.identity + " entry.favoriteable: " + entry.favoriteable);

        this.entry = entry;
        this.stationIdentity = stationIdentity;
        this.groupPosition = groupPosition;

        if(entry.rocketable && !entry.blocked) {
            rocketsRemaining.setVisibility(View.VISIBLE);
            // TODO this could become inconsistent
            rocketsRemaining.setText("" + PrideviaUserProperties.getInstance().getCurrentNumRockets());
        } else {
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the count
            // shows.
            rocketsRemaining.setVisibility(View.INVISIBLE);
        }

        if(entry.bombable && !entry.blocked && entry.inCurrentCatalog) {
            bombsRemaining.setVisibility(View.VISIBLE);
            // TODO this could become inconsistent
            bombsRemaining.setText("" + PrideviaUserProperties.getInstance().getCurrentNumBombs());
        } else {
            bombsRemaining.setVisibility(View.INVISIBLE);
        }

        // A count of 0 disables the button even for a rocketable track; note the count label's
        // condition above does not include inCurrentCatalog, but the button's does.
        rocketButton.setEnabled(entry.rocketable && !entry.blocked && entry.inCurrentCatalog && PrideviaUserProperties.getInstance().getCurrentNumRockets() != 0);
        rocketButton.setSelected(entry.rocketed);
        bombButton.setEnabled(entry.bombable && !entry.blocked && entry.inCurrentCatalog && PrideviaUserProperties.getInstance().getCurrentNumBombs() != 0);
        addToFavoritesButton.setChecked(entry.favorited);
        addToFavoritesButton.setEnabled(entry.favoriteable);

        if(entry.inCurrentCatalog) {
            numPlaysText.setText(entry.totalNumPlays + " plays");
            numPlaysText.setVisibility(View.VISIBLE);
            lastPlayTimeText.setText("Last play: "+ entry.getLastPlayedDateString());
            lastPlayTimeText.setVisibility(View.VISIBLE);
        } else {
            numPlaysText.setVisibility(View.INVISIBLE);
            lastPlayTimeText.setVisibility(View.INVISIBLE);
        }
    }


    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if(v == rocketButton) {
            // The entry is changed before the listener runs and even when there is no listener.
            // Clearing rocketable means a later populate of the same entry disables the button.
            entry.rocketed = true;
            entry.rocketable = false; // just make sure we didn't double tap
            // Records the current user as the one who rocketed, so the listener and later rows see
            // who did it.
            entry.rocketerIdentity = PrideviaUserProperties.getInstance().getCurrentUserIdentity();
            if(listener != null) {
                listener.onRocketPowerup(entry, stationIdentity, groupPosition, rocketButton, rocketsRemaining, expandedOverlay, callback);
            }
        } else if(v == bombButton) {
            // A bomb undoes any rocket and resets the score to 0 on the local entry.
            entry.rocketed = false;
            entry.bombable = false; // just make sure we didn't double tap
            entry.score = 0;
            if(listener != null) {
                listener.onBombPowerup(entry, stationIdentity, groupPosition, bombButton, bombsRemaining, expandedOverlay, callback);
            }
        } else if(v == moreInfoButton) {
            if(listener != null) {
                listener.onShowMore(entry, stationIdentity, groupPosition, callback);
            }

        } else if(v == addToFavoritesButton) {
            // CompoundButton toggles its checked state before the click listener runs, so this
            // reads the new state the user just chose.
            entry.favorited = addToFavoritesButton.isChecked();
            if(listener != null) {
                listener.onAddRemoveAsFavorite(entry, stationIdentity, groupPosition, callback);
            }
        }
    }
}
