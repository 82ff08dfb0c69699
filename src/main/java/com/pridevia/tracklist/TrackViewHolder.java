/*
 * Binds one TrackListEntry to a list row's views and handles taps on its two vote check boxes.
 * populate must run before any click, because onClick reads the entry, station identity and group
 * id it stores. A click adjusts the entry's score and voteState locally, unchecks the opposite
 * box, refreshes the score text, then hands the vote to the TrackActionListener along with the
 * callback.
 */
package com.pridevia.tracklist;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.VoteState;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

import java.net.MalformedURLException;
import java.net.URL;

class TrackViewHolder implements View.OnClickListener {
	private final TrackActionListener listener;
	private final ImageView albumArt, rocketedOther, rocketedSelf;
	private final TextView songName, artistName, scoreTextView;
	private final CheckBox plusOne, minusOne;
	private final ImageLoader imageLoader;
	private final View blockedView;
	private final TextView blockedReasonText;
	private final TrackActionCallback callback;
	private int groupId;
	private TrackListEntry entry;
	private String stationIdentity;

	public TrackViewHolder(final TrackActionListener listener, final ImageLoader imageLoader, final View rootView, final TrackActionCallback callback) {
		this.listener = listener;
		this.callback = callback;
		this.imageLoader = imageLoader;

		scoreTextView = (TextView) rootView.findViewById(R.id.songScore);

		songName = (TextView) rootView.findViewById(R.id.songName);
		artistName = (TextView) rootView.findViewById(R.id.artistName);
		albumArt = (ImageView) rootView.findViewById(R.id.albumArt);
		rocketedOther = (ImageView) rootView.findViewById(R.id.rocketedOther);
		rocketedSelf = (ImageView) rootView.findViewById(R.id.rocketedSelf);
		plusOne = (CheckBox) rootView.findViewById(R.id.vote_plus_one);
		minusOne = (CheckBox) rootView.findViewById(R.id.vote_minus_one);
		blockedView = rootView.findViewById(R.id.blockedView);
		blockedReasonText =  (TextView) rootView.findViewById(R.id.blockedReasonText);

		plusOne.setOnClickListener(this);
		minusOne.setOnClickListener(this);
	}


	public void populate(final TrackListEntry entry, final String stationIdentity, final int groupId, final boolean hideScore) {
		// The holder is repopulated with new entries, so the image binding from a previous entry
		// is released before anything else is set.
		imageLoader.unbind(albumArt);
		this.groupId = groupId;
		this.stationIdentity = stationIdentity;
		this.entry = entry;

		songName.setText(entry.staticData.title);
		artistName.setText(entry.staticData.artist);

		final int score = entry.score;

		// A blocked track shows its last-played label in the score slot; the reason text is only
		// written when the track is blocked or out of the catalog, because otherwise blockedView
		// is hidden below.
		if (entry.blocked) {
			blockedReasonText.setText("BLOCKED");
			scoreTextView.setText(entry.getLastPlayedDateString());
		} else {
			if (!entry.inCurrentCatalog) {
				blockedReasonText.setText("UNAVAILABLE");
			}
			scoreTextView.setText("Score: " + score);
		}

		// Out-of-catalog tracks hide the score even when hideScore is false; INVISIBLE keeps the
		// row layout in place.
		scoreTextView.setVisibility((hideScore || !entry.inCurrentCatalog) ? View.INVISIBLE : View.VISIBLE);

		blockedView.setVisibility((!entry.blocked && entry.inCurrentCatalog) ? View.GONE : View.VISIBLE);

		plusOne.setChecked(entry.getVoteUpState());
		// Votes can only be changed for tracks that are in the catalog and not blocked.
		plusOne.setEnabled(entry.inCurrentCatalog && !entry.blocked);
		minusOne.setChecked(entry.getVoteDownState());
		minusOne.setEnabled(entry.inCurrentCatalog && !entry.blocked);

		// At most one rocket icon shows for a rocketed track: the self icon when the rocketer
		// identity equals the current user's, the other icon otherwise.
		rocketedOther.setVisibility((entry.rocketed && !PrideviaUserProperties.getInstance().getCurrentUserIdentity().equals(entry.rocketerIdentity)) ? TextView.VISIBLE : TextView.INVISIBLE);
		rocketedSelf.setVisibility((entry.rocketed && PrideviaUserProperties.getInstance().getCurrentUserIdentity().equals(entry.rocketerIdentity)) ? TextView.VISIBLE : TextView.INVISIBLE);

		if (entry.rocketed) {
			scoreTextView.setShadowLayer(1.5f, 3, 3, scoreTextView.getResources().getColor(R.color.black));
		} else {
			scoreTextView.setShadowLayer(0, 0, 0, scoreTextView.getResources().getColor(R.color.black));
		}
		try {
			// Building a URL first rejects malformed addresses; then the stack trace is printed
			// and the art stays as the unbind left it. Any bind result other than OK shows the
			// placeholder.
			final URL imageURL = new URL(entry.staticData.imageSizeFourUrl);
			if (ImageLoader.BindResult.OK != imageLoader.bind(albumArt, imageURL.toString(), null, false)) {
				albumArt.setImageResource(R.drawable.placeholder_album_art_128);
			}
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(final View v) {
		if (v == plusOne) {
			final boolean newState = plusOne.isChecked();
			if (newState) {
				if (entry.voteState != VoteState.UP) {
					// Switching from down to up undoes the down vote as well: score 5 with DOWN
					// becomes 7.
					entry.score += ((entry.voteState == VoteState.DOWN) ? 2 : 1);
					entry.voteState = VoteState.UP;
					minusOne.setChecked(false);
				}
			} else {
				if (entry.voteState == VoteState.UP) {
					entry.score -= 1;
					entry.voteState = VoteState.CLEAR;
				}
			}
			// The listener is told the box's new checked state even when the local vote state did
			// not change.
			if (listener != null) {
				listener.onPlusOne(entry, stationIdentity, newState, groupId, callback);
			}
		} else if (v == minusOne) {
			final boolean newState = minusOne.isChecked();
			if (newState) {
				if (entry.voteState != VoteState.DOWN) {
					entry.score -= ((entry.voteState == VoteState.UP) ? 2 : 1);
					// The score is kept at or above zero: score 1 with UP would drop to -1 and is
					// set to 0.
					if (entry.score < 0) {
						entry.score = 0;
					}

					entry.voteState = VoteState.DOWN;
					plusOne.setChecked(false);
				}
			} else {
				if (entry.voteState == VoteState.DOWN) {
					entry.score += 1;
					entry.voteState = VoteState.CLEAR;
				}
			}
			if (listener != null) {
				listener.onMinusOne(entry, stationIdentity, newState, groupId, callback);
			}
		}
		scoreTextView.setText("Score: " + entry.score);
	}
}
