package com.pridevia.tracklist;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.pridevia.android.service.GameService;

/**
 * A controller for an endless track list backed by a paged adapter.
 */
public class EndlessTrackListController extends AbstractTrackListController {
	/** Log tag */
	private static final String TAG = EndlessTrackListController.class.getSimpleName();

	/** Close tray after n timeout */
	private  static final int CLOSE_TRAY_AFTER_TIMEOUT = 15 * 1000;

	/** Delay the update of the list after user interaction by 1 seconds */
	private static final int DELAY_UPDATE_AFTER_INTERACTION = 1 * 1000;

	/** Listener to handle the changes of the virtual window */
	private TrackListView virtualWindowListener = new TrackListView() {
		@Override
		public void onVirtualWindowHeadMoved(int numItemsRemoved) {
			// The list keeps the same row on screen after rows are dropped from the head. For
			// example, with first visible position 12 and 5 rows removed, the new position is 7.
			int newNo1Pos = resultsList.getFirstVisiblePosition() - numItemsRemoved;
			Log.v(TAG, "onVirtualWindowHeadMoved " + numItemsRemoved + " newNo1Pos: " + newNo1Pos);

			// This keeps the current pixel offset of the top row so the content doesn't jump. It
			// needs at least one laid-out child, because getChildAt(0) returns null on an empty
			// list.
			int newTop = resultsList.getChildAt(0).getTop();
			if(newNo1Pos == 0) {
				// at the top of the list, offset the first row by half its height
				newTop += resultsList.getChildAt(0).getHeight() / 2;
			}
			resultsList.setSelectionFromTop(newNo1Pos, newTop);
		}

		@Override
		public void onDataChanged() {
			// Group positions change with the data, so any open row is collapsed and the expanded
			// position is reset to -1, meaning none.
			if(getExpandedGroupPosition() >= 0) {
				resultsList.collapseGroup(getExpandedGroupPosition());
				setExpandedGroupPosition(-1);
			}
		}

		/* (non-Javadoc)
		 * @see com.pridevia.tracklist.TrackListView#isUpdateAllowed()
		 */
		@Override
		public boolean isUpdateAllowed() {
			return getExpandedGroupPosition() < 0;
		}
	};


	/** Timestamp of when we last scrolled */
	private long lastScrollTime = -1;

	/** Attempt to save some CPU */
	private int lastFirstVisibleItem = -1;

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// onScroll fires on every frame, so the work below runs only when the first visible
			// row actually changes.
			if(lastFirstVisibleItem != firstVisibleItem) {
				lastFirstVisibleItem = firstVisibleItem;
				lastScrollTime = System.currentTimeMillis();

				// The guessed position is the middle of the visible window. For example, first 20
				// with 10 visible gives 25.
				listAdapter.setGuessedPosition(firstVisibleItem + visibleItemCount / 2);
				EndlessTrackListController.this.visibleItemCount = visibleItemCount;
			}
		}
	};

	/** The actual adapter */
	final TrackListAdapter listAdapter;

	/** visible count */
	private int visibleItemCount;

	/** data source */
	private TrackListAdapter.PageDataSource listDataSource = null;

	/**
	 * Default constructor
	 * @param context The context
	 * @param rootView The root view
	 * @param pageSize The page Size
	 * @param numPagesInCache The maximal number pages in cache
	 * @param numPagesToBuffer The minimum number of buffered pages to the top and bottom of the list
	 * @param specialFirstPageLength Length of the very first page
	 */
	protected EndlessTrackListController(Context context, View rootView, int pageSize, int numPagesInCache, int numPagesToBuffer, int specialFirstPageLength) {
		// This controller has no panel.
		super(context, rootView, null);

		// create adapter with virtual window
		listAdapter = new TrackListAdapter(context, handler, pageSize, numPagesInCache, numPagesToBuffer, specialFirstPageLength, false);

		// register listeners
		listAdapter.setTrackListVirtualWindowListener(virtualWindowListener);
		listAdapter.setTrackActionListener(trackActionListener);

		resultsList.setOnScrollListener(onScrollListener);
		resultsList.setAdapter(listAdapter);
	}

	public void scrollToTop() {
		listAdapter.forceToPage0();
		// The jump is clamped to at most visibleItemCount + 1 rows from the top, so the smooth
		// scroll covers a short distance. For example, first visible 300, 500 groups and 8 visible
		// gives group 9, then a scroll to 0.
		resultsList.setSelectedGroup(Math.min(Math.min(resultsList.getFirstVisiblePosition(), listAdapter.getGroupCount()), visibleItemCount + 1));
		resultsList.smoothScrollToPosition(0);
	}

	/**
	 * Immediately download pages from the top of the list if there are no updates or scrolling in progress
	 */
	public void refreshDataNow() {
		// Refresh is skipped for 1 s after the first visible row last changed. The initial -1
		// never suppresses.
		if(lastScrollTime + DELAY_UPDATE_AFTER_INTERACTION > System.currentTimeMillis()) {
			Log.v(TAG, "suppress data refresh while scrolling");
		} else if(expandedGroupAfterTimeout(CLOSE_TRAY_AFTER_TIMEOUT) >= 0) {
			Log.v(TAG, "suppress data refresh while row is expanded");
		} else {
			listAdapter.refreshDataNow();
		}

	}


	/**
	 * This only stores the source. It reaches the adapter in onGameServiceConnected, so setting it
	 * later has no effect until the next connection.
	 */
	public void setDataSource(TrackListAdapter.PageDataSource dataSource) {
		listDataSource = dataSource;
	}

	public void resetList() {
		// Notify after reset so the list redraws from the cleared adapter.
		listAdapter.reset();
		listAdapter.notifyDataSetChanged();
	}


	@Override
	public void onGameServiceConnected(GameService svc) {
		// The super call runs first, then the adapter receives the stored data source, which may
		// be null if setDataSource was never called.
		super.onGameServiceConnected(svc);

		// do this here because we need the service for that
		listAdapter.setDatasource(listDataSource);
	}
}
