/*
 * Runs a search screen with a Tracks tab and an Artists tab that both query the current station
 * for the text in one search box. Track results are paged by the inherited endless list through
 * dataSource and loadPage, while artist results are paged here, appended to artistData and shown
 * by artistSearchAdapter. Every change of station or search term goes through
 * searchParameterChanged, which clears both result sets, restarts the artist search and resets the
 * track list. onReadyAndVisible attaches the text watcher and onNoLongerVisible detaches it, so
 * typing only starts searches while the screen is shown. The header label is rebuilt from
 * numTrackResults or numArtistResults, whichever matches the selected tab.
 */
package com.pridevia.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.Artist;
import com.pridevia.android.core.api.CancelableRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.SearchArtistsRequest;
import com.pridevia.android.core.api.SearchTracksRequest;
import com.pridevia.android.service.GameService;
import com.pridevia.radio.R;
import com.pridevia.tracklist.EndlessTrackListController;
import com.pridevia.tracklist.TrackListAdapter;
import com.pridevia.tracklist.TrackListEntry;

import java.util.LinkedList;
import java.util.List;

public class SearchController extends EndlessTrackListController {
	
	/**
	 * artistOnClickListener calls this with the tapped artist's urlName and name as the two
	 * arguments.
	 */
	public interface OnArtistSelectedListener {
		public void onArtistSelected(String artist_id, String origin_track_id);
	}
	
	/**
	 * Tab tags: tabChangeListener treats ARTISTS as the artists tab and any other tag as the
	 * tracks tab.
	 */
	private static final String ARTISTS = "searchArtists";
	private static final String TRACKS = "searchTracks";	
	
	public void setOnArtistSelectedListener(OnArtistSelectedListener listener) {
		artistListener = listener;
	}
	
	/**
	 * Only sets a flag; the clearing itself happens in the next onReadyAndVisible call.
	 */
	public void reset() {
		doResetAtNextVisible = true;
	}
	
	public void resetInput() {
		searchBox.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(
				searchBox.getWindowToken(), 0);
	}
	
	private static final String TAG = SearchController.class.getSimpleName();
	
	private OnArtistSelectedListener artistListener;
	
	/**
	 * PAGE_SIZE is used for both track pages and artist pages, and NUM_PAGES_TO_PRELOAD also sets
	 * how far ahead artistScrollListener fetches.
	 */
	private static final int PAGE_SIZE = 15 ;
	private static final int CACHE_SIZE = 100 ;
	private static final int NUM_PAGES_TO_PRELOAD = 2;
	/**
	 * Set here and in the constructor, consumed by onReadyAndVisible.
	 */
	private boolean doResetAtNextVisible;
	/**
	 * Set by a reset so the next switch to the tracks tab scrolls the track list to the top once.
	 */
	private boolean doResetScrollPosition;
	/**
	 * Both are assigned only in searchParameterChanged; dataSource and artistScrollListener read
	 * them when they fetch.
	 */
	private String currentSearchTerm;
	private String currentStationID;
	private TextView titleLabel;
	private EditText searchBox;
	private ListView artistResultList;
	private LayoutInflater inflater;
	/**
	 * Non-null while an artist page request is outstanding; fetchNextArtistPage starts nothing
	 * while it is set, so at most one artist page is loading at a time.
	 */
	private CancelableRequest artistSearchRequest;
	private InputMethodManager inputMethodManager;
	private TextView tracksTabView;
	private TextView artistsTabView;
	TabHost tabHost;
	
	/**
	 * Reads currentStationID and currentSearchTerm at fetch time, so each page is requested with
	 * the latest search parameters.
	 */
	private TrackListAdapter.PageDataSource dataSource = 
			new TrackListAdapter.PageDataSource() {
		public CancelableRequest fetchPage(int pageIndex, 
				TrackListAdapter.PageDataSink dataSink, 
				long requestTimestramp) {
			return loadPage(currentStationID, currentSearchTerm, pageIndex, 
					PAGE_SIZE, 
					dataSink, requestTimestramp);
		}
	};
	
	public SearchController(Context context, View rootView) {
		super(context, rootView, PAGE_SIZE, CACHE_SIZE, NUM_PAGES_TO_PRELOAD,
				0);
		inflater = (LayoutInflater)context
				.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inputMethodManager = (InputMethodManager)getContext().getSystemService(
                                                        Context.INPUT_METHOD_SERVICE);
		setDataSource(dataSource);
		
		titleLabel = (TextView) rootView.findViewById(R.id.searchTracksTitleLabel);
		searchBox = (EditText) rootView.findViewById(R.id.searchTracksBox);
		artistResultList = (ListView)rootView.findViewById(R.id.artistList);
		artistResultList.setAdapter(artistSearchAdapter);
		artistResultList.setOnScrollListener(artistScrollListener);
		
		// setup() must be called before addTab when the TabHost is found by id rather than hosted
		// by a TabActivity.
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		View indicatorView = inflater.inflate(R.layout.text_tab_button, null);
		tracksTabView = (TextView)indicatorView.findViewById(R.id.textLabel);
		tracksTabView.setText("Tracks");
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(TRACKS)
				.setIndicator(indicatorView)
				.setContent(R.id.searchTracksTab);
		tabHost.addTab(tabSpec);
		
		indicatorView = inflater.inflate(R.layout.text_tab_button, null);
		artistsTabView = (TextView)indicatorView.findViewById(R.id.textLabel);
		artistsTabView.setText("Artists");
		tabSpec = tabHost.newTabSpec(ARTISTS)
				.setIndicator(indicatorView)
				.setContent(R.id.searchArtistsTab);
		tabHost.addTab(tabSpec);
		tabHost.setOnTabChangedListener(tabChangeListener);
		
		// Touching either result list drops focus from the search box and hides the keyboard;
		// returning false still lets the list handle the touch and scroll.
		OnTouchListener onTouchListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				searchBox.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(
										searchBox.getWindowToken(), 0);
				return false; // false to process the event
			}
		};
		resultsList.setOnTouchListener(onTouchListener);
		artistResultList.setOnTouchListener(onTouchListener);
		
		// Tapping the title bar scrolls the track list back to the top.
		rootView.findViewById(R.id.searchTracksTitle).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						scrollToTop();
					}
				});
		
		searchBox.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// On the keyboard's Done action the keyboard is hidden; returning false leaves the
				// editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (searchBox.hasFocus()) {
						searchBox.clearFocus();
						inputMethodManager.hideSoftInputFromWindow(
								searchBox.getWindowToken(), 0);
					}
					return false;
				}
				return false;
			}
		});
		
		// Starting with the reset flag set makes the first onReadyAndVisible clear everything and
		// select the artists tab.
		doResetAtNextVisible = true;
		doResetScrollPosition = false;
		
	}
	
	/**
	 * Tab 0 is the tracks tab, since it was added first. A negative count means no response has
	 * arrived yet, so a prompt is shown; otherwise a non-empty term gives for example "Found 42
	 * songs on <station>" and an empty term gives "42 songs on <station>".
	 */
	private void updateHeaderLabel() {
		// Posted through the inherited handler because loadPage and the tab listener both call
		// this method.
		handler.post(new Runnable() {
			public void run() {
				 if (tabHost.getCurrentTab() == 0) {
						if (numTrackResults < 0) {
							titleLabel.setText("Search tracks on " + 
									PrideviaUserProperties.getInstance().getCurrentStationName()); 
						}
						else if (currentSearchTerm.length() > 0)
							titleLabel.setText("Found " + numTrackResults + " songs on " + 
									PrideviaUserProperties.getInstance().getCurrentStationName()); 
						else
							titleLabel.setText(numTrackResults + " songs on " + 
									PrideviaUserProperties.getInstance().getCurrentStationName()); 
					}
					else {
						if (numArtistResults < 0) {
							titleLabel.setText("Search artists on " + 
									PrideviaUserProperties.getInstance().getCurrentStationName()); 
						}
						else if (currentSearchTerm.length() > 0)
							titleLabel.setText("Found " + numArtistResults + " artists on " + 
									PrideviaUserProperties.getInstance().getCurrentStationName()); 
						else
							titleLabel.setText(numArtistResults + " artists on " + 
									PrideviaUserProperties.getInstance().getCurrentStationName()); 
					}
			}
		});
	}
	
	/**
	 * A new station clears the search box; the same station keeps whatever text the box already
	 * holds.
	 */
	public void onReadyAndVisible() {
		String stationID = PrideviaUserProperties.getInstance()
				.getCurrentStationIdentity();
		String searchTerm;
		// The setText calls below run before searchBoxWatcher is attached at the end of this
		// method, so they do not trigger it.
		if (!stationID.equals(currentStationID)) {
			searchTerm = "";
			searchBox.setText(searchTerm);
		}
		else {
			searchTerm = searchBox.getText().toString();
		}
		Log.v(TAG, "onReadyAndVisible doResetAtNextVisible=" + doResetAtNextVisible);
		if (doResetAtNextVisible) {
			doResetAtNextVisible = false;
			doResetScrollPosition = true;
			// A reset shows the artists tab (index 1) and sets doResetScrollPosition so the track
			// list starts at the top when its tab is next opened.
			tabHost.setCurrentTab(1);
			searchBox.setText("");
			searchTerm = "";
			
			// reset artist search
			setExpandedGroupPosition(-1);
			numArtistResults = -1;
			numTrackResults = -1;
			artistData.clear();
			resetList();
			artistSearchAdapter.notifyDataSetChanged();
		}
		// Restarts both searches only if the station or term differ from the stored ones.
		searchParameterChanged(stationID, searchTerm);
		searchBox.addTextChangedListener(searchBoxWatcher);		
	}
	
	/**
	 * Detaching the watcher stops edits made while hidden from starting requests.
	 */
	public void onNoLongerVisible() {
		searchBox.removeTextChangedListener(searchBoxWatcher);
		searchBox.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(
				searchBox.getWindowToken(), 0);
	}
	
	public void close() {
		onNoLongerVisible();
	}
	
	/**
	 * If the watcher is attached, clearing the text also runs searchParameterChanged with an empty
	 * term.
	 */
	public void onLeaveStation() {
		// reset search box
		searchBox.setText("");
	}
	
	//////////// TABS ///////////////
	
	private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
		// The selected tab label is bold with a shadow and the other one is plain; the scroll
		// reset is done only when switching to tracks.
		public void onTabChanged(String tabId) {
			if (ARTISTS.equals(tabId) ) {
				artistsTabView.setTypeface(Typeface.DEFAULT_BOLD);
				artistsTabView.setShadowLayer(1.5f, 1.5f, 3, R.color.black);
				tracksTabView.setTypeface(Typeface.DEFAULT);
				tracksTabView.setShadowLayer(0, 0, 0, R.color.tuner_light_gray_darker);
			}
			else {
				if (doResetScrollPosition) {
					scrollToTop();
					doResetScrollPosition = false;
				}
				tracksTabView.setTypeface(Typeface.DEFAULT_BOLD);
				tracksTabView.setShadowLayer(1.5f, 1.5f, 3, R.color.black);
				artistsTabView.setTypeface(Typeface.DEFAULT);
				artistsTabView.setShadowLayer(0, 0, 0, R.color.tuner_light_gray_darker);
			}
			searchBox.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(
					searchBox.getWindowToken(), 0);
			// Called on every switch because the label shows the count for whichever tab is
			// selected.
			updateHeaderLabel();
		}
	};
	
	//////////// ARTISTS ///////////
	
	private static final Object dummObject = new Object();
	/**
	 * Artists from every page loaded so far, in arrival order; numArtistResults is the server's
	 * total, or -1 while it is unknown.
	 */
	private LinkedList<Artist> artistData = new LinkedList<Artist>();
	private int numArtistResults = -1;
	private int numTrackResults = -1;
	
	private OnScrollListener artistScrollListener = new OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Fetches when the total is unknown or not yet reached, no request is pending, and the
			// end of the list is within NUM_PAGES_TO_PRELOAD screens. Example: first visible 10
			// and 8 visible gives 10 + 8*2 = 26 >= 16 rows, so the next page is fetched.
			if ((numArtistResults < 0 || numArtistResults > artistData.size())
				&& artistSearchRequest == null &&
				firstVisibleItem + visibleItemCount * NUM_PAGES_TO_PRELOAD 
				>= totalItemCount) {
				fetchNextArtistPage(currentStationID, currentSearchTerm);
			}
		}
	};
	
	private BaseAdapter artistSearchAdapter = new BaseAdapter() {
		public View getView(int position, View convertView, ViewGroup parent) {
			View progressView = null;
			View artistContainer = null;
			TextView artistLabel = null;
		// lots of null checking
			if (convertView != null) {
				progressView = convertView.findViewById(R.id.progressBar);
				artistContainer = convertView.findViewById(R.id.artistContainer);
				artistLabel = (TextView)convertView.findViewById(R.id.artistNameLabel);
			}
			
			if (progressView == null || artistContainer == null || artistLabel == null) {
				convertView = inflater.inflate(R.layout.artist_search_item_layout, null);
				progressView = convertView.findViewById(R.id.progressBar);
				artistContainer = convertView.findViewById(R.id.artistContainer);
				artistLabel = (TextView)convertView.findViewById(R.id.artistNameLabel);
				// The click listener is attached once per inflated row, while the tag is refreshed
				// on every bind so clicks report the artist now shown.
				artistContainer.setOnClickListener(artistOnClickListener);
			}
			
			// The extra row past the loaded artists shows a progress indicator in place of an
			// artist.
			if (position >= artistData.size()) {
				progressView.setVisibility(View.VISIBLE);
				artistContainer.setVisibility(View.GONE);
			}
			else {
				Artist artist = artistData.get(position);
				progressView.setVisibility(View.GONE);
				artistContainer.setVisibility(View.VISIBLE);
				artistLabel.setText(artist.name);
				artistContainer.setTag(artist);
			}
			return convertView;
		}
		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			// The progress row has no artist, so a shared placeholder object is returned for it.
			return position >= artistData.size() ?
					dummObject : artistData.get(position);
		}

		public int getCount() {
			// One extra progress row is added until the loaded count equals the total: 15 loaded
			// of 40 gives 16 rows, 40 of 40 gives 40, and no data with total -1 gives 1.
			return artistData.size() + (numArtistResults == artistData.size() ? 0 : 1);
		}
		
	};
	
	private OnClickListener artistOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			Artist artist = (Artist) v.getTag();
			searchBox.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(
					searchBox.getWindowToken(), 0);
			
			if (artistListener != null)
				artistListener.onArtistSelected(artist.urlName, artist.name);
		}};
	
	private void fetchNextArtistPage(String stationID, String searchTerm) { 
		// Page numbers start at 1: with 30 artists loaded and PAGE_SIZE 15 this asks for page 3.
		int pageNum = artistData.size() / PAGE_SIZE + 1;
		if (artistSearchRequest == null) {
			artistSearchRequest = new SearchArtistsRequest(searchTerm, pageNum, PAGE_SIZE,
					SearchArtistsRequest.DEFAULT_ARTIST_PROPERTY_LIST, stationID);
			GameService gs = getGameService();
			if (gs != null)
				gs.startRequest((SearchArtistsRequest)artistSearchRequest,
					new PrideviaTransportCallback<SearchArtistsRequest, SearchArtistsRequest.Response>() {
					public void onTransportSuccess(SearchArtistsRequest request, final SearchArtistsRequest.Response response) {
						// A response is dropped if it failed or if its request is no longer the
						// current one, such as one cancelled by a new search term; only the
						// current request clears the guard.
						if (!response.result || artistSearchRequest != request) {
							Log.w(TAG, "artist search failed: " + response.reasonMap);
							if (artistSearchRequest == request) // a failed page may be asked for again
								artistSearchRequest = null;
							return;
						}
						Log.w(TAG, "artist search returned: " + response.artists);
						// List and count updates are posted through the handler, while the
						// pending-request guard is cleared right after posting.
						handler.post(new Runnable() {
							public void run() {
								numArtistResults = response.totalNumMatches;
								artistData.addAll(response.artists);  
								artistSearchAdapter.notifyDataSetChanged();
								updateHeaderLabel();
							}
						});
						artistSearchRequest = null;
					}
	
					public void onTransportFailure(SearchArtistsRequest request) {
						Log.w(TAG, "artist search, onTransportFailure");
						if (artistSearchRequest == request) // otherwise it may have been cancelled by user
							artistSearchRequest = null;
					}
				});
		}
	}
	
	////////// TRACKS ///////////////
	
	TextWatcher searchBoxWatcher = new TextWatcher() {
		
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		public void afterTextChanged(Editable s) {
			String stationID = PrideviaUserProperties.getInstance()
					.getCurrentStationIdentity();
			String searchTerm = s.toString();
			searchParameterChanged(stationID, searchTerm);
		}
	};
	
	/**
	 * Compares with the stored values so repeated calls with the same station and term do nothing.
	 */
	void searchParameterChanged(String stationID, String searchTerm) {
		if (!stationID.equals(currentStationID) || !searchTerm.equals(currentSearchTerm)) {
			currentStationID = stationID;
			currentSearchTerm = searchTerm;
			// reset artist search
			artistData.clear();
			artistSearchAdapter.notifyDataSetChanged();
			// The pending artist request is cancelled and cleared before fetching, because
			// fetchNextArtistPage does nothing while a request is set.
			CancelableRequest r = artistSearchRequest;
			if (r != null) {
				r.cancel();
				artistSearchRequest = null;
			}
			fetchNextArtistPage(currentStationID, currentSearchTerm);
			resetList();
			setExpandedGroupPosition(-1);
			// Both counts go back to -1 so the header shows the search prompt until new results
			// arrive.
			numArtistResults = -1;
			numTrackResults = -1;
			updateHeaderLabel();
		}
	}
	
	/**
	 * Converts the list's 0-based pageIndex to the server's 1-based page number, so pageIndex 2
	 * asks for page 3. The request is returned to the caller, which holds the handle for
	 * cancelling.
	 */
	private CancelableRequest loadPage(String stationID, String searchTerm, 
			int pageIndex, int pageLength, 
			TrackListAdapter.PageDataSink dataSink, 
			long requestTimestramp) {
		Log.v(TAG, "loadPage pageIndex: " + pageIndex + " pageSize: " + pageLength);
		int pageNum = pageIndex + 1;
		SearchTracksRequest searchRequest = 
				new SearchTracksRequest(searchTerm, pageNum, pageLength, 
						SearchTracksRequest.DEFAULT_TRACK_PROPERTY_LIST, stationID);
		GameService gs = getGameService();
		if (gs != null) 
			gs.startRequest(searchRequest, new PrideviaTransportCallback<SearchTracksRequest, SearchTracksRequest.Response>() {
			public void onTransportSuccess(SearchTracksRequest request, SearchTracksRequest.Response response) {
				if (response.result) {
					List<TrackListEntry> entries = entriesFromResponseTracks(response.tracks);
					// Passes the page back with the pageIndex and timestamp that fetchPage
					// supplied, then records the total for the header.
					dataSink.receivedPage(pageIndex, response.totalNumMatches, entries, request, requestTimestramp);
					numTrackResults = response.totalNumMatches;
					updateHeaderLabel();
				}
				else {
					// Both a failed result and a transport failure are reported to the sink with
					// the same request and timestamp.
					dataSink.error(request, requestTimestramp);
					Log.i(TAG, "Service Call failed with error: " + response.reasonMap + " response.action: " + response.action);
				}
			}

			public void onTransportFailure(SearchTracksRequest request) {
				dataSink.error(request, requestTimestramp);
			}});
		return searchRequest;
	}
}
