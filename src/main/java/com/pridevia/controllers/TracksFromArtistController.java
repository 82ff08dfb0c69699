/*
 * Shows the tracks of one artist on one station, loaded in a single request, with a header and a
 * popup menu that favorites them all. Station and artist arrive separately: the station comes from
 * user properties in onReadyAndVisible and the artist from setArtist. Both go through
 * parameterChanged, which stores them, clears the list and reloads only once both are non-null.
 * The field currentRequest marks the newest load so that answers from superseded loads are
 * dropped. The track count from the last load fills the header and gates addAllFavorites.
 */
package com.pridevia.controllers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaPanel;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.AddTrackFavoriteRequest;
import com.pridevia.android.core.api.CancelableRequest;
import com.pridevia.android.core.api.GetArtistTracksRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.radio.R;
import com.pridevia.tracklist.LimitedTrackListController;
import com.pridevia.tracklist.TrackActionCallback;
import com.pridevia.tracklist.TrackListEntry;
import com.pridevia.utils.PrideviaToast;

/**
 * TracksFromArtistController handles the list of tracks by one artist on the current station.
 * Calling setArtist() resets this list of songs.
 */
public class TracksFromArtistController extends LimitedTrackListController {
	private static final String TAG = TracksFromArtistController.class.getSimpleName();
	/**
	 * addAllFavorites refuses when the loaded count is above this, and while numResults is still
	 * -1 the check passes.
	 */
	private static final int MAX_ENTRIES_TO_FAVORITE = 60;
	private String currentArtistUrl;
	private String currentArtistName;
	private String currentStationID;
	private String currentStationName;
	private TextView titleLabel;
	private TextView subTitleLabel;
	private Button menuButton;
	/**
	 * Latest artist-tracks load still awaited; callbacks compare by identity, so only the newest
	 * request's answer is applied.
	 */
	private CancelableRequest currentRequest;
	/**
	 * -1 means no count yet, and the header then omits the number.
	 */
	private int numResults = -1;

	public TracksFromArtistController(Context context, View view, PrideviaPanel panel) {
		super(context, view, panel);
		titleLabel = (TextView) view.findViewById(R.id.searchTracksTitleView);
		subTitleLabel = (TextView) view.findViewById(R.id.searchTracksSubtitle);
		menuButton = (Button) view.findViewById(R.id.addAllFavoritesArtistSearchMenuButton);
		// Each click builds a new popup anchored below the button; its only action favorites every
		// listed track and then closes the popup.
		menuButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View menuView = inflater.inflate(R.layout.add_to_favorites_popup, null);
				final PopupWindow popUpWindow = new PopupWindow(menuView);

				popUpWindow.setHeight(LayoutParams.WRAP_CONTENT);
				popUpWindow.setWidth(LayoutParams.WRAP_CONTENT);
				popUpWindow.setOutsideTouchable(true);
				popUpWindow.setTouchable(true);
				popUpWindow.setAnimationStyle(android.R.style.Animation_Dialog);
				// A non-null background is what lets the outside-touch setting dismiss the popup
				// on older Android versions.
				popUpWindow.setBackgroundDrawable(new BitmapDrawable());
				CompoundButton favoritesButton = (CompoundButton) menuView.findViewById(R.id.image);
				favoritesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addAllFavorites();
						popUpWindow.dismiss();
					}
				});
				popUpWindow.showAsDropDown(v);
			}
		});
	}
	
	/**
	 * Starts one AddTrackFavoriteRequest per eligible entry and marks it favorited locally at
	 * once, without a callback, so a later call skips it. The final toast is shown after the
	 * requests are started, not after they complete, and also when entries is null.
	 */
	public void addAllFavorites() {
		if (numResults > MAX_ENTRIES_TO_FAVORITE) {
			PrideviaToast.makeText(getContext(), "Too many tracks to favorite!", PrideviaToast.LENGTH_SHORT).show();
		} else {
			if (entries != null) {
				PrideviaToast.makeText(getContext(), "Adding to favorites", PrideviaToast.LENGTH_SHORT).show();
				for (Object object : entries) {
					// String items in entries are not tracks and are skipped.
					if (object instanceof String)
						continue;
					TrackListEntry entry = (TrackListEntry) object;
					if (entry.favoriteable && !entry.favorited && entry.identity != null) {
						getGameService().startRequest(new AddTrackFavoriteRequest(entry.identity));
						entry.favorited = true;
					}
				}
			}
			PrideviaToast.makeText(getContext(), "Add all favorites succeeded", PrideviaToast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onShowMore(TrackListEntry entry, String stationIdentity, int groupPosition,
			TrackActionCallback callback) {
		// Defers to the default only when the entry belongs to another artist or station; for the
		// artist and station already shown here nothing happens.
		if (!entry.staticData.artistUrl.equals(currentArtistUrl) || !stationIdentity.equals(currentStationID))
			super.onShowMore(entry, stationIdentity, groupPosition, callback);
	}

	private void updateHeaderLabel() {
		// Posted through handler so the label updates run on that handler's thread; with station
		// Jazz and 12 results the subtitle reads on Jazz (12), and before any load just on Jazz.
		handler.post(new Runnable() {
			@Override
			public void run() {
				titleLabel.setText(currentArtistName);
				subTitleLabel.setText("on " + currentStationName + (numResults < 0 ? "" : " (" + numResults + ")"));
			}
		});
	}

	@Override
	public void onReadyAndVisible() {
		String stationIdentity = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
		String stationName = PrideviaUserProperties.getInstance().getCurrentStationName();			
		// Keeps the current artist and takes the station from user properties, so the list reloads
		// when the station changed while hidden.
		parameterChanged(stationIdentity, stationName, currentArtistUrl, currentArtistName);
	}

	public void setArtist(String artistUrl, String artistName) {
		// Keeps the current station; if none is known yet, the new artist is stored but nothing
		// loads until onReadyAndVisible supplies one.
		parameterChanged(currentStationID, currentStationName, artistUrl, artistName);
	}

	@Override
	public void reset() {
		super.reset();
		// Loading needs both values; parameterChanged sets the fields before calling this.
		if (currentStationID != null && currentArtistUrl != null) {
			load(currentStationID, currentArtistUrl);
		} else {
			// an earlier load's late answer must not fill the cleared list
			currentRequest = null;
			Log.v(TAG, "ignoring parameter changed until all parameters != null");
		}		
	}

	void parameterChanged(String stationIdentity, String stationName, String artistUrl, String artistName) {
		// Skips the reload only when both station and artist are non-null and unchanged; a null in
		// either always clears and resets the list.
		if (stationIdentity != null && stationIdentity.equals(currentStationID) &&
				artistUrl != null && artistUrl.equals(currentArtistUrl))
			return;
		// Fields are written before reset() because reset() reads them to decide whether to load.
		this.currentStationID = stationIdentity;
		this.currentStationName = stationName;
		this.currentArtistUrl = artistUrl;
		this.currentArtistName = artistName;
		this.numResults = -1;
		reset();
		// -1 collapses any group left expanded from the previous list.
		setExpandedGroupPosition(-1);
		updateHeaderLabel();
	}

	private void load(String stationIdentity, String artistUrl) {
		Log.v(TAG, "load all");
		GetArtistTracksRequest request = new GetArtistTracksRequest(artistUrl,
				GetArtistTracksRequest.DEFAULT_TRACK_PROPERTY_LIST, stationIdentity);
		// Overwrites the previous marker, so any older load still in flight is ignored when it
		// answers.
		currentRequest = request;
		getGameService().startRequest(request, 
				new PrideviaTransportCallback<GetArtistTracksRequest, GetArtistTracksRequest.Response>() {
			public void onTransportSuccess(GetArtistTracksRequest request, GetArtistTracksRequest.Response response) {
				// A stale answer, as well as one with result false, goes to the log branch and
				// leaves the list untouched.
				if (response.result && request == currentRequest) {
					setTracks(response.tracks, true);
					numResults = response.tracks.size();
					updateHeaderLabel();
					currentRequest = null;
				} else {
					Log.i(TAG, "Service Call failed with error: " + response.reasonMap + " response.action: " + response.action);
				}
			}
			// Only the current request's failure clears the marker; a stale failure leaves the
			// newer load pending.
			public void onTransportFailure(GetArtistTracksRequest request) {
				if (request == currentRequest) {
					currentRequest = null;
				}
			}
		});
	}
}
