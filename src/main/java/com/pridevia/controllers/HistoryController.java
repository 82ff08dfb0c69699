package com.pridevia.controllers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.CancelableRequest;
import com.pridevia.android.core.api.GetFavoriteTracksRequest;
import com.pridevia.android.core.api.GetPlayedTracksRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.radio.R;
import com.pridevia.tracklist.EndlessTrackListController;
import com.pridevia.tracklist.TrackListAdapter;
import com.pridevia.tracklist.TrackListEntry;

import java.util.List;

/**
 * Shows the current station's recent plays as an endless paged list fetched from the game service.
 */
public class HistoryController extends EndlessTrackListController {
	private static final String TAG = HistoryController.class.getSimpleName();
	
	/** The page size sent in each request */
	private static final int PAGE_SIZE = 15;
	/** The maximum number of pages of data cached at any given time */
	private static final int CACHE_SIZE = 100;
	/** The number of pages before or after the current page being displayed for which data is pre-fetched */
	private static final int NUM_PAGES_TO_PRELOAD = 2;
	
	private final TextView titleLabel;
	
	String currentStationID;

	public HistoryController(Context context, View rootView) {
		// The paging constants match the favorites list: 15 per page, 100 cached pages, 2 pages
		// prefetched.
		super(context, rootView, PAGE_SIZE, CACHE_SIZE, NUM_PAGES_TO_PRELOAD, 0);
		
		// dataSource is assigned by its field initializer before this body runs, so it is non-null
		// here.
		setDataSource(dataSource);

		// Get all the views we need to reference
		this.titleLabel = (TextView)rootView.findViewById(R.id.historyTitleLabel);

		rootView.findViewById(R.id.historyTitle).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				scrollToTop();
			}
		});
	}
	
	/**
	 * Unlike favorites, history reloads every time it becomes visible, whether or not the station
	 * changed.
	 */
	public void onReadyAndVisible() {
		// Reset the display 
		currentStationID = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
		titleLabel.setText("History: Last plays on " +
				PrideviaUserProperties.getInstance().getCurrentStationName());
		resetList();
	}

		
	/**
	 * Asynchronously loads one page of track data for play history.
	 * @param stationID the ID of the station whose play history to retrieve
	 * @param pageIndex clients specify this index to support out-of-order paging
	 * @param pageSize the number of results to fetch per page
	 * @param dataSink abstract recipient of response
	 * @param requestTimestramp The current request sequence # (used to ignore out of date responses)
	 */
	private CancelableRequest loadPage(String stationID, final int pageIndex,
			int pageSize, final TrackListAdapter.PageDataSink dataSink, final long requestTimestramp) {
		Log.v(TAG, "loadPage pageIndex: " + pageIndex + " pageSize: " + PAGE_SIZE);
		// The game service API uses 1-indexed pages
		final int pageNum = pageIndex + 1;
		// Requests the same track property list as the favorites list.
		final GetPlayedTracksRequest request = new GetPlayedTracksRequest(pageNum, pageSize,
				GetFavoriteTracksRequest.DEFAULT_TRACK_PROPERTY_LIST, stationID);
		getGameService().startRequest(request, new PrideviaTransportCallback<GetPlayedTracksRequest,
				GetPlayedTracksRequest.Response>() {
			@Override
			public void onTransportSuccess(final GetPlayedTracksRequest request,
					GetPlayedTracksRequest.Response response) {
				if (response.result) {
					List<TrackListEntry> page = entriesFromResponseTracks(response.tracks);
					// The header shows no count, so only the sink receives totalNumMatches.
					dataSink.receivedPage(pageIndex, response.totalNumMatches, page, request, requestTimestramp);
				} else {
					dataSink.error(request, requestTimestramp);
					Log.i(TAG, "Service Call failed with error: "
							+ response.reasonMap + " response.action: "
							+ response.action);
				}
			}

			@Override
			public void onTransportFailure(GetPlayedTracksRequest request) {
				dataSink.error(request, requestTimestramp);
			}
		});
		
		// Returned so the list can cancel a request it no longer needs.
		return request;
	}
	
	/**
	 * Supplies pages of play history to the track list
	 */
	private TrackListAdapter.PageDataSource dataSource = new TrackListAdapter.PageDataSource() {
		@Override
		public CancelableRequest fetchPage(int pageIndex, TrackListAdapter.PageDataSink dataSink, long requestTimestramp) {
			// currentStationID is set in onReadyAndVisible and is null before that first call.
			return loadPage(currentStationID, pageIndex, PAGE_SIZE, dataSink, requestTimestramp);
		}
	};
}
