/*
 * Feeds the Who's next? list page by page from the server for the current station. The anonymous
 * dataSource hands each page request to loadPage. loadPage asks for on-deck tracks on page 0 and
 * for candidate tracks on later pages, then reports the result or error back to the page sink
 * together with the request and its timestamp. onReadyAndVisible resets the list when the station
 * changes, and the header shows the online count set by setOnlineUsers.
 */
package com.pridevia.controllers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.CancelableRequest;
import com.pridevia.android.core.api.GetCandidateTracksRequest;
import com.pridevia.android.core.api.GetFavoriteTracksRequest;
import com.pridevia.android.core.api.GetOnDeckTracksRequest;
import com.pridevia.android.core.api.PrideviaAlphaApiRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.radio.R;
import com.pridevia.tracklist.EndlessTrackListController;
import com.pridevia.tracklist.TrackListAdapter;
import com.pridevia.tracklist.TrackListEntry;

import java.util.List;

/**
 * VoteViewController is the controller in charge of the Who's Next panel
 */
public class VoteViewController extends EndlessTrackListController {
	private static final String TAG = VoteViewController.class.getSimpleName();
	private static final int PAGE_SIZE = 15;
	private static final int CACHE_SIZE = 100;
	private static final int NUM_PAGES_TO_PRELOAD = 1;
	/**
	 * Station used by every page fetch; null until the first onReadyAndVisible.
	 */
	String currentStationID;
	/**
	 * -1 means unknown and hides the count in the header.
	 */
	int onlineUsers;
	private TrackListAdapter.PageDataSource dataSource = 
			new TrackListAdapter.PageDataSource() {
		@Override
		public CancelableRequest fetchPage(int pageIndex, TrackListAdapter.PageDataSink dataSink, long requestTimestamp) {
			// Reads the station at fetch time, so pages requested after a station change use the
			// new one.
			return loadPage(currentStationID, pageIndex, dataSink, requestTimestamp);
		}
	};

	private TextView titleLabel;
	/**
	 * Non-null only while refreshDataNow(List) runs super.refreshDataNow().
	 */
	private List<PrideviaAlphaApiRequest<?>> requestContainerForBatch;

	public VoteViewController(Context context, View view) {
		// Pages of 15 entries, a cache of 100 and one page preloaded.
		super(context, view, PAGE_SIZE, CACHE_SIZE, NUM_PAGES_TO_PRELOAD, 3);
		setDataSource(dataSource);

		titleLabel = (TextView) view.findViewById(R.id.playlistTitleLabel);
		view.findViewById(R.id.playlistTitle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the header scrolls the list back to the top.
				scrollToTop();
			}
		});
	}

	public void refreshDataNow(List<PrideviaAlphaApiRequest<?>> container) {
		try {
			requestContainerForBatch = container;
			super.refreshDataNow();
		} finally {
			// finally clears the container even if the refresh throws, so it never outlives this
			// call.
			requestContainerForBatch = null;
		}
	}

	public void setOnlineUsers(int numOnline) {
		onlineUsers = numOnline;
		updateHeaderLabel();
	}

	private void updateHeaderLabel() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With 0 online the title reads Who's next? (1 online), because Math.max raises
				// the count to at least 1; with -1 no count is shown.
				if (onlineUsers < 0) {
					titleLabel.setText("Who's next?");
				} else {
					titleLabel.setText("Who's next? (" + Math.max(1, onlineUsers) + " online)");
				}				
			}
		});

	}

	@Override
	public void onReadyAndVisible() {
		resultsList.setEnabled(true);
		String stationIdentity = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
		// The first call, with currentStationID still null, always differs; after that the list
		// reloads only on a real station change, and the online count drops to unknown until set
		// again.
		if (!stationIdentity.equals(currentStationID)) {
			currentStationID = stationIdentity;
			setOnlineUsers(-1);
			updateHeaderLabel();
			resetList();
		}
	}
	
	private CancelableRequest loadPage(String stationIdentity, final int pageIndex, final TrackListAdapter.PageDataSink dataSink,
			final long requestTimestamp) {
		Log.v(TAG, "loadPage pageIndex: " + pageIndex + " pageSize: " + PAGE_SIZE);
		CancelableRequest result;
		// Page 0 holds the on-deck tracks; pages from 1 up are candidate tracks fetched by page
		// index and PAGE_SIZE.
		if (pageIndex == 0)
			result = load3OnDeckTracks(stationIdentity, dataSink, requestTimestamp);
		else {

			GetCandidateTracksRequest request = new GetCandidateTracksRequest(pageIndex, PAGE_SIZE,
					GetFavoriteTracksRequest.DEFAULT_TRACK_PROPERTY_LIST, stationIdentity);
			result = request;
			getGameService().startRequest(request, 
					new PrideviaTransportCallback<GetCandidateTracksRequest, GetCandidateTracksRequest.Response>() {
				public void onTransportSuccess(GetCandidateTracksRequest request, GetCandidateTracksRequest.Response response) {
					if (response.result) {
						final List<TrackListEntry> entries = entriesFromResponseTracks(response.candidateTracks);
						// The response's totalNumCandidates is passed on as the list's total
						// count.
						dataSink.receivedPage(pageIndex, response.totalNumCandidates, entries, request, requestTimestamp);
					} else {
						dataSink.error(request, requestTimestamp);
						Log.i(TAG, "Service Call failed with error: " + response.reasonMap + " response.action: " + response.action);
					}
				}
				public void onTransportFailure(GetCandidateTracksRequest request) {
					dataSink.error(request, requestTimestamp);
				}
			});
		}
		// The started request is returned so the caller can cancel it.
		return result;
	}

	private CancelableRequest load3OnDeckTracks(final String stationIdentity, final TrackListAdapter.PageDataSink dataSink,
			final long requestTimestamp) {
		GetOnDeckTracksRequest request = new GetOnDeckTracksRequest(
				GetFavoriteTracksRequest.DEFAULT_TRACK_PROPERTY_LIST, stationIdentity);
		getGameService().startRequest(request, 
				new PrideviaTransportCallback<GetOnDeckTracksRequest, GetOnDeckTracksRequest.Response>() {
			public void onTransportSuccess(GetOnDeckTracksRequest request, GetOnDeckTracksRequest.Response response) {
				if (response.result) {
					final List<TrackListEntry> entries = entriesFromResponseTracks(response.onDeckTracks);
					// Reported as page 0 with total -1 rather than a count.
					dataSink.receivedPage(0, -1, entries, request, requestTimestamp);
				} else {
					dataSink.error(request, requestTimestamp);
					Log.i(TAG, "Service Call failed with error: " + response.reasonMap + " response.action: " + response.action);
				}
			}
			public void onTransportFailure(GetOnDeckTracksRequest request) {
				dataSink.error(request, requestTimestamp);
			}
		});
		return request;
	}

}
