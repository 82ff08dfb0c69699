/*
 * Hosts a tab's search screen that swaps between two views: a main search view driven by
 * SearchController and an artist-tracks view driven by TracksFromArtistController. Both views and
 * both controllers are built once in onCreate and kept for the activity's life. Which view shows
 * is chosen from the intent extras "artistUrl" and "artistName", on each resume and on each
 * tab-context new intent. Service connections and visibility callbacks go to both controllers.
 * Service access comes from a delegate whose lifecycle calls mirror the activity's, and Back and
 * Menu keys are passed up to the tab parent.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridevia.android.core.Tracking.Event;
import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;
import com.pridevia.android.service.GameService.ErrorState;
import com.pridevia.controllers.SearchController;
import com.pridevia.controllers.TracksFromArtistController;
import com.pridevia.radio.R;

public class SearchActivity extends Activity implements
		PrideviaActivityExtension, PrideviaAPIRequestInterface {

	private final static String TAG = SearchActivity.class.getSimpleName();

	/**
	 * Holds the service connections; it gets onCreate/onDestroy and setVisible/setInvisible from
	 * the matching lifecycle methods below, and the service getters read from it.
	 */
	private final PrideviaActivityExtensionDelegate delegate = new PrideviaActivityExtensionDelegate(this);
	private Tracking tracking;

	private SearchController searchTracksController;
	private TracksFromArtistController tracksForArtistController;
	/**
	 * Station identity seen at the previous onNewIntentInTabContext, compared with the current one
	 * to decide whether a backwards navigation keeps the view state; it starts null, so a null
	 * current station matches on the first call.
	 */
	private String prevStationId;

	private View mainSearchView;
	private View tracksForArtistView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.get(this);

		delegate.onCreate();

		LayoutInflater li =
				(LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// Both layouts are inflated with no parent so setContentView can swap them later without
		// inflating again or losing their controllers' state.
		mainSearchView = li.inflate(R.layout.search_layout, null);
		tracksForArtistView = li.inflate(R.layout.track_list_for_artist_layout, null);
		prevStationId = null;
		setContentView(mainSearchView);

		searchTracksController = new SearchController(this, mainSearchView);
		// Picking an artist in search launches a view intent through onArtistSelected rather than
		// swapping views in place.
		searchTracksController.setOnArtistSelectedListener(
			new SearchController.OnArtistSelectedListener() {
				public void onArtistSelected(String artistId, String artistName) {
					SearchActivity.this.onArtistSelected(artistId, artistName);
				}
			}
		);
		tracksForArtistController = new TracksFromArtistController(
				this, tracksForArtistView, searchTracksController.getOverlayPanel());
		// The overlay panel is added full-size to the parent activity's window and shared with the
		// artist controller, so getParent() must be non-null when onCreate runs.
		getParent().addContentView(
				searchTracksController.getOverlayPanel(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected void onArtistSelected(String artistId, String artistName) {
		// The artist id is appended to a fixed URI prefix; the display name travels separately as
		// the "artistName" extra.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://artist/" + artistId));
		i.putExtra("artistName", artistName);
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		delegate.onDestroy();
		searchTracksController.close();
	}

	@Override
	protected void onResume() {
		// The timed event started here is ended in onPause.
		tracking.logEvent(Event.ACTIVITY_SEARCH, true);
		delegate.setVisible();
		super.onResume();

		Bundle b = getIntent().getExtras();
		// The "artistUrl" extra carries the artist id; a missing bundle or key selects the main
		// search view.
		String artistId = (b == null)? null : b.getString("artistUrl");
		String artistName = (b == null)? null :b.getString("artistName");

		// If restored to the main search activity (not artist selected):
		if (artistId == null) {
			setContentView(mainSearchView);
		}
		else {
			setContentView(tracksForArtistView);
			tracksForArtistController.setArtist(artistId, artistName);
		}
	}
	/**
	 * Null-tolerant equality: two nulls are equal, a null and a non-null are not.
	 */
	private static boolean equalsAcceptNull(String a, String b) {
		return a == b || (a != null && a.equals(b));
	}
	@Override
	public void onNewIntentInTabContext(boolean isBackwards) {
		Bundle b = getIntent().getExtras();
		String artistId = (b == null)? null : b.getString("artistUrl");
		String artistName = (b == null)? null : b.getString("artistName");
		// Read before the branches so prevStationId can be set to it once they are done.
		String currentStationId = PrideviaUserProperties.getInstance().getCurrentStationIdentity();

		// If going back from a tracks-for-artist view, leave as-is:
		if (isBackwards && artistId == null && equalsAcceptNull(currentStationId, prevStationId)) {
			Log.v(TAG, "onNewIntentInTabContext from back history, keep view state");
		} else

		// If a new artist has been chosen:
		if (artistId != null) {
			// A new artist both sets and resets the artist controller; the search controller is
			// not touched in this branch.
			tracksForArtistController.setArtist(artistId, artistName);
			tracksForArtistController.reset();
		}
		// Reset to the main search page:
		else {
			searchTracksController.reset();
		}
		// Updated on every call, including the kept-state case, so the next backwards check
		// compares against this station.
		prevStationId = currentStationId;

		// Set new view layout:
		setContentView(artistId == null? mainSearchView : tracksForArtistView);
		// The search input is cleared on every call, even when the view state is kept.
		searchTracksController.resetInput();
		// Both controllers are told they are ready only once the game service is connected.
		// Otherwise this waits for the normal visibility callback.
		if (getGameService() != null) {
			onReadyAndVisible();
		}
	}

	@Override
	protected void onPause() {
		tracking.endTimedEvent(Event.ACTIVITY_SEARCH);
		super.onPause();
		delegate.setInvisible();
	}

	///////////////////////////////////////////////////////////
	//   Handle BACK and MENU buttons via the tab parent
	@Override
	public void onBackPressed() {
		// This assumes any parent is a PrideviaTabWidget; any other parent type throws
		// ClassCastException.
		PrideviaTabWidget parent = (PrideviaTabWidget)getParent();
		if (parent != null){
			parent.onBackPressed();
		}
		else {
			super.onBackPressed();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Menu is reported as handled even with no parent, so super.onKeyDown never sees it.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.v(TAG, "MENU down pressed");
			PrideviaTabWidget parent = (PrideviaTabWidget)getParent();
			if (parent != null){
				parent.notifyMenuPressed(keyCode, event);
			}
			handled = true;
		} else
		{
			handled =  super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	////////////////////////////////////////////////////
	// Service connections:

	@Override
	public void onChatServiceConnected(ChatService svc) {
		// Each service callback goes to both controllers whichever view is on screen, so a hidden
		// controller already holds the service when its view is swapped in.
		searchTracksController.onChatServiceConnected(svc);
		tracksForArtistController.onChatServiceConnected(svc);
	}
	@Override
	public void onGameServiceConnected(GameService svc) {
		searchTracksController.onGameServiceConnected(svc);
		tracksForArtistController.onGameServiceConnected(svc);
	}
	@Override
	public void onAudioPlaybackServiceConnected(AudioPlaybackService svc) {
		searchTracksController.onAudioPlaybackServiceConnected(svc);
		tracksForArtistController.onAudioPlaybackServiceConnected(svc);
	}

	///////////////////////////////////////////////////////
	// Visible state callbacks:

	@Override
	public void onReadyAndVisible() {
		// Visibility is likewise forwarded to both controllers regardless of which view is
		// showing.
		searchTracksController.onReadyAndVisible();
		tracksForArtistController.onReadyAndVisible();
	}
	@Override
	public void onNoLongerVisible() {
		searchTracksController.onNoLongerVisible();
		tracksForArtistController.onNoLongerVisible();
	}


	//////////////////////////////////////////////////////
	// implement PrideviaActivityExtension via delegate

	@Override
	public final GameService getGameService() {
		// Callers in this class treat a null result as a game service that has not connected yet.
		return delegate.getGameService();
	}
	@Override
	public final AudioPlaybackService getAudioPlaybackService() {
		return delegate.getAudioPlaybackService();
	}
	@Override
	public void addRecurringTaskOnReadyAndVisible(Runnable task, long delay) {
	}
	@Override
	public void postRequest(final PrideviaApiRequest<?> request) {
		Log.v(TAG, "received API post request: " + request.toJson());

		try {
			GameService gs = getGameService();
			gs.startRequest(request);
		} catch (NullPointerException e) {
			// The game service may not be connected
			e.printStackTrace();
		}
	}


	@Override
	public void onGameServiceErrorSet(ErrorState e) {
	}

	@Override
	public void onGameServiceErrorClear(ErrorState e) {
	}

}
