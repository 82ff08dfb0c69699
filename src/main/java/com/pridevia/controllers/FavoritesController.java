package com.pridevia.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.CancelableRequest;
import com.pridevia.android.core.api.GetFavoriteTracksRequest;
import com.pridevia.android.core.api.GetUserPropertiesRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.VoteForAllFavoritesRequest;
import com.pridevia.radio.R;
import com.pridevia.tracklist.EndlessTrackListController;
import com.pridevia.tracklist.TrackListAdapter;
import com.pridevia.tracklist.TrackListEntry;
import com.pridevia.utils.PrideviaToast;

import java.util.List;

/**
 * Shows one user's favorite tracks as an endless paged list, with one tab for all stations and one
 * for the current station only. Each page is fetched from the game service.
 */
public class FavoritesController extends EndlessTrackListController {
	private static final String TAG = FavoritesController.class.getSimpleName();
	
	/** The page size sent in each request */
	private static final int PAGE_SIZE = 15;
	/** The maximum number of pages of data cached at any given time */
	private static final int CACHE_SIZE = 100;
	/** The number of pages before or after the current page being displayed for which data is pre-fetched */
	private static final int NUM_PAGES_TO_PRELOAD = 2;

	/** Tab identifiers */
	private static final String ALL_STATIONS = "allStations";
	private static final String THIS_STATIONS = "thisStations";
	
	private final TextView titleLabel;
	
	private final TabHost tabHost;
	private final TextView allStationsLabel;
	private final TextView thisStationLabel;
	private final Button voteForAllButton;
	private final FrameLayout voteForAllFrame;
	
	boolean isShowingAllStations;
	
	String currentStationID;
	String userIdentityToShow;
	String userNameToShow;
	String listedUserIdentity;
	private ProgressDialog voteForAllDialog;
	
	private final LayoutInflater inflater;

	/**
	 * setUser runs before titleLabel is assigned. This works because updateHeaderLabel only posts
	 * a runnable, and the label is read when that runnable runs. currentStationID is still null at
	 * that point.
	 */
	public FavoritesController(Context context, View rootView) {
		// Pages hold 15 tracks each. Up to 100 pages are cached, and 2 pages on each side of the
		// visible page are prefetched.
		super(context, rootView, PAGE_SIZE, CACHE_SIZE, NUM_PAGES_TO_PRELOAD, 0);
		
		// We default to this user, but may switch to another user's favorites
		setUser(null, null);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isShowingAllStations = false;
		// Field initializers run after super() returns, so dataSource is already non-null here.
		// The superclass constructor cannot see it.
		setDataSource(dataSource);
		
		// Get all the views we need to reference
		this.titleLabel = (TextView)rootView.findViewById(R.id.favoritesTitleLabel);
		this.tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
		this.voteForAllButton = (Button)rootView.findViewById(R.id.voteForAllButton);
		this.voteForAllFrame = (FrameLayout)rootView.findViewById(R.id.voteForAllFrame);
		
		// Set up the tab host
		tabHost.setup();
		
		// First create an all-station favorites tab
		View indicatorView = inflater.inflate(R.layout.text_tab_button, null);
		allStationsLabel = (TextView)indicatorView.findViewById(R.id.textLabel);
		allStationsLabel.setText("All");
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(ALL_STATIONS)
			.setIndicator(indicatorView)
			.setContent(R.id.tab1);
		// Tab order matters: index 0 is "All" and index 1 is "This Station". onReadyAndVisible
		// selects tab 1 by index.
		tabHost.addTab(tabSpec);
					
		// Now create a tab for this station's favorites
		indicatorView = inflater.inflate(R.layout.text_tab_button, null);
		thisStationLabel = (TextView)indicatorView.findViewById(R.id.textLabel);
		thisStationLabel.setText("This Station");
		tabSpec = tabHost.newTabSpec(THIS_STATIONS)
				.setIndicator(indicatorView)
				.setContent(R.id.tab2);
		tabHost.addTab(tabSpec);

    	// The listener is attached only after both tabs exist, so adding the tabs does not call
    	// onTabChanged. isShowingAllStations stays false until the user or setCurrentTab switches
    	// tabs.
    	tabHost.setOnTabChangedListener(tabChangeListener);
		
    	voteForAllButton.setOnClickListener(voteForAllButtonListener);
    	
		rootView.findViewById(R.id.favoritesTitle).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				scrollToTop();
			}
		});
	}
	
	/**
	 * Switches the displayed user to another user's favorites
	 * @param userIdToShow the user id of the user whose favorites will be displayed
	 * @param userNameToShow the name of the user whose favorites will be displayed
	 */
	public void setUser(String userIdToShow, String userNameToShow) {
		// A null id means the signed-in user, whose identity and name come from
		// PrideviaUserProperties.
		if (userIdToShow == null) {
			this.userIdentityToShow = PrideviaUserProperties.getInstance().getCurrentUserIdentity();
			this.userNameToShow = PrideviaUserProperties.getInstance().getCurrentUserName();
		} else {
			this.userIdentityToShow = userIdToShow;
			// With no name, the header is drawn first with the old userNameToShow. It is redrawn
			// once the display name arrives.
			if (userNameToShow == null || userNameToShow.length() == 0) {
				// If no name was supplied, call the game service to get the display name
				GetUserPropertiesRequest request = new GetUserPropertiesRequest(
						GetUserPropertiesRequest.DEFAULT_PROPERTY_LIST,
						currentStationID,
						userIdentityToShow);
				getGameService().startRequest(request, new PrideviaTransportCallback<GetUserPropertiesRequest,
						GetUserPropertiesRequest.Response>() {
					@Override public void onTransportSuccess(GetUserPropertiesRequest request,
							GetUserPropertiesRequest.Response response) {
						FavoritesController.this.userNameToShow = response.displayName;
						
						// Update the header now that we know their name
						updateHeaderLabel(-1);
					}
					// On failure the header keeps whatever name was there before.
					@Override public void onTransportFailure(GetUserPropertiesRequest request) {
					}					
				});
			} else {
				this.userNameToShow = userNameToShow;
			}
		}
		
		// -1 leaves the result count out of the header.
		updateHeaderLabel(-1);
	}

	/**
	 * Builds the header text on the handler's thread, because service callbacks call this too.
	 * Fields are read when the runnable runs, not when it is posted. A negative numResults omits
	 * the count; 12 gives "Favorites for <station> (12)".
	 */
	private void updateHeaderLabel(final int numResults) {
		handler.post(new Runnable() {
			public void run() {
				StringBuffer buffer = new StringBuffer();
				
				// A null identity is treated as the current user.
				if (userIdentityToShow != null &&
						!userIdentityToShow.equals(PrideviaUserProperties.getInstance().getCurrentUserIdentity())) {
					// This is not the current user, so include their name in the label
					buffer.append(userNameToShow);
					if (isShowingAllStations) {
						buffer.append("'s Favorites");
					} else {
						buffer.append("'s Favs on " + PrideviaUserProperties.getInstance().getCurrentStationName());
					}
				} else {
					// This is the current user
					if (isShowingAllStations) {
						buffer.append("All Favorites");
					} else {
						buffer.append("Favorites for " +
								PrideviaUserProperties.getInstance().getCurrentStationName());
					}
				}
				
				if (numResults >= 0) {
					// Only a non-negative count is shown; zero appears as " (0)".
					buffer.append(" (").append(numResults).append(")");
				}
						
				titleLabel.setText(buffer);			
			}
		});
	}
	
    /**
     * These listeners forward to protected methods so subclasses can override the behavior.
     */
    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
    	@Override
		public void onTabChanged(String tabId) {
			FavoritesController.this.onTabChanged(tabId);
		}    	
    };
		
	private View.OnClickListener voteForAllButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FavoritesController.this.onVoteForAll();
		}
	};
	
	/**
	 * Called when the user wants to vote again for all songs in their favorites
	 */
	protected void onVoteForAll() {
		// Call the vote all favorites at this station API
		VoteForAllFavoritesRequest request = new VoteForAllFavoritesRequest(
				userIdentityToShow, currentStationID);
		// The dialog stays up until the vote request succeeds or fails. Both outcomes dismiss it
		// on the handler thread.
		this.voteForAllDialog = ProgressDialog.show(getContext(), "",
				"Voting. Please wait...", true);
		// Votes are cast for the displayed user at currentStationID, not necessarily for the
		// signed-in user.
		getGameService().startRequest(request, new PrideviaTransportCallback<VoteForAllFavoritesRequest,
				VoteForAllFavoritesRequest.Response>() {
			@Override public void onTransportSuccess(VoteForAllFavoritesRequest request,
					VoteForAllFavoritesRequest.Response response) {
				// Refresh the displayed data
				refreshDataNow();
				
				handler.post(new Runnable() {
					public void run() {
						voteForAllDialog.dismiss();
						PrideviaToast.makeText(getContext(), "Voted for all favorites!", Toast.LENGTH_SHORT).show();
					}
				});
			}
			@Override public void onTransportFailure(VoteForAllFavoritesRequest request) {
				handler.post(new Runnable() {
					public void run() {
						voteForAllDialog.dismiss();
						PrideviaToast.makeText(getContext(), "Error while voting for all favorites",
							Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	/**
	 * Every time the view appears, it switches to the "This Station" tab. If that changes the tab,
	 * onTabChanged resets the list. A station or user change resets it again and refreshes the
	 * header.
	 */
	public void onReadyAndVisible() {
		// Reset the display if we have changed stations or users
		tabHost.setCurrentTab(1);
		String stationID = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
		if (!TextUtils.equals(stationID, currentStationID) || !TextUtils.equals(userIdentityToShow, listedUserIdentity)) {
			currentStationID = stationID;
			listedUserIdentity = userIdentityToShow;
			updateHeaderLabel(-1);
			resetList();
		}
	}

	public void onNoLongerVisible() {
	}
	
	public void close() {
		onNoLongerVisible();
	}
	
	public void onLeaveStation() {
	}
	
	/**
	 * Called when the tab changes
	 * @param tabId the current tab
	 */
	protected void onTabChanged(String tabId) {
		// Did the "Show all stations" setting change?
		boolean wasShowingAllStations = isShowingAllStations;
		// Any tab id other than ALL_STATIONS counts as the single-station tab.
		isShowingAllStations = ALL_STATIONS.equals(tabId);
		// The list reloads only when the mode actually flips. Reselecting the same mode only
		// restyles the labels.
		if (wasShowingAllStations != isShowingAllStations) {
			// Setting changed: reload the list and display
			updateHeaderLabel(-1);
			resetList();
			
			// Display the vote for all button for the "this station" tab
			voteForAllFrame.setVisibility(isShowingAllStations ? View.GONE : View.VISIBLE);
		}

		// Bold the current tab's text
    	if (isShowingAllStations) {
			allStationsLabel.setTypeface(Typeface.DEFAULT_BOLD);
			allStationsLabel.setShadowLayer(1.5f, 1.5f, 3, getContext().getResources().getColor(R.color.black));
			
			thisStationLabel.setTypeface(Typeface.DEFAULT);
			thisStationLabel.setShadowLayer(0, 0, 0, getContext().getResources().getColor(R.color.tuner_light_gray_darker));
    	} else {
			thisStationLabel.setTypeface(Typeface.DEFAULT_BOLD);
			thisStationLabel.setShadowLayer(1.5f, 1.5f, 3, getContext().getResources().getColor(R.color.black));
			
			allStationsLabel.setTypeface(Typeface.DEFAULT);
			allStationsLabel.setShadowLayer(0, 0, 0, getContext().getResources().getColor(R.color.tuner_light_gray_darker));
    	}
	}
		
	/**
	 * Loads one page of track data for the favorites
	 * @param stationID the ID of the station whose favorites to retrieve
	 * @param userIdentity the ID of the user whose favorites to retrieve
	 * @param stationOnly If true, retrieves only tracks that were favorites of this station.
	 * If false, retrieves all favorites for this user on all stations 
	 * @param pageIndex clients specify this index to support out-of-order paging
	 * @param pageSize the number of results to fetch per page
	 * @param dataSink abstract recipient of response
	 * @param requestTimestramp The current request sequence # (used to ignore out of date responses)
	 */
	private CancelableRequest loadPage(String stationID, String userIdentity, boolean stationOnly, final int pageIndex,
			int pageSize, final TrackListAdapter.PageDataSink dataSink, final long requestTimestramp) {
		Log.v(TAG, "loadPage pageIndex: " + pageIndex + " pageSize: " + PAGE_SIZE);
		// The game service API uses 1-indexed pages
		final int pageNum = pageIndex + 1;
		// Results come newest-favorited first, so page order depends on this sort key.
		final GetFavoriteTracksRequest request = new GetFavoriteTracksRequest(pageNum, pageSize, "byFavoritedTimeDescending",
				stationOnly, GetFavoriteTracksRequest.DEFAULT_TRACK_PROPERTY_LIST, stationID, userIdentity);
		getGameService().startRequest(request, new PrideviaTransportCallback<GetFavoriteTracksRequest,
				GetFavoriteTracksRequest.Response>() {
			@Override
			public void onTransportSuccess(final GetFavoriteTracksRequest request,
					GetFavoriteTracksRequest.Response response) {
				// A delivered response with result false is reported to the sink as an error, the
				// same as a transport failure.
				if (response.result) {
					List<TrackListEntry> page = entriesFromResponseTracks(response.tracks);
					dataSink.receivedPage(pageIndex, response.totalNumMatches,
							page, request, requestTimestramp);
					
					// Every page refreshes the header count with the service's current total.
					updateHeaderLabel(response.totalNumMatches);
				} else {
					dataSink.error(request, requestTimestramp);
					Log.i(TAG, "Service Call failed with error: "
							+ response.reasonMap + " response.action: "
							+ response.action);
				}
			}

			@Override
			public void onTransportFailure(GetFavoriteTracksRequest request) {
				dataSink.error(request, requestTimestramp);
			}
		});
		
		// The request is returned so the list can cancel it once it is no longer needed.
		return request;
	}
	
	/**
	 * Supplies pages of favorites to the track list
	 */
	private TrackListAdapter.PageDataSource dataSource = new TrackListAdapter.PageDataSource() {
		@Override
		public CancelableRequest fetchPage(int pageIndex, TrackListAdapter.PageDataSink dataSink, long requestTimestramp) {
			// Station, user and tab mode are read when each page is fetched, so pages after
			// resetList follow the current settings. The station-only flag is the inverse of the
			// "All" tab.
			return loadPage(currentStationID, userIdentityToShow, !isShowingAllStations, pageIndex,
					PAGE_SIZE, dataSink, requestTimestramp);
		}
	};
	
	private void showToast(String s) {
		View v = inflater.inflate(R.layout.pridevia_toast_layout, null);
		TextView t = (TextView)v.findViewById(R.id.toastLabel);
		t.setText(s);

		Toast toast = new Toast(getContext());
		toast.setView(v);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
