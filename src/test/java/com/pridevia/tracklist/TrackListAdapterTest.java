package com.pridevia.tracklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.pridevia.android.core.api.CancelableRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The paging that the favourites, history and search lists rest on: pages of 15 are fetched in
 * turn until the list holds every track the server counts, and no further.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

	/** Serves a list of total tracks in pages, as the server does; records the pages asked for. */
	private static final class Pages implements TrackListAdapter.PageDataSource, CancelableRequest {
		final int total;
		final List<Integer> asked = new ArrayList<Integer>();

		Pages(int total) {
			this.total = total;
		}

		@Override
		public CancelableRequest fetchPage(int page, TrackListAdapter.PageDataSink sink, long timestamp) {
			asked.add(page);
			List<TrackListEntry> entries = new ArrayList<TrackListEntry>();
			for (int i = page * 15; i < Math.min(total, page * 15 + 15); i++) {
				entries.add(new TrackListEntry(null));
			}
			sink.receivedPage(page, total, entries, this, timestamp);
			return this;
		}

		@Override
		public void cancel() {
		}

		@Override
		public boolean wasCanceled() {
			return false;
		}
	}

	private static List<Integer> load(Pages pages, int expectedRows) {
		TrackListAdapter adapter = new TrackListAdapter(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
				15, 100, 2, 0, false);
		adapter.setDatasource(pages);
		adapter.reset();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expectedRows, adapter.getGroupCount());
		return pages.asked;
	}

	@Test
	public void pagesAreFetchedUntilEveryTrackIsListed() {
		assertEquals("[0]", load(new Pages(15), 15).toString());
		// one track more than a page: the second page holds it
		assertEquals("[0, 1]", load(new Pages(16), 16).toString());
		assertEquals("[0, 1]", load(new Pages(25), 25).toString());
		// three pages are fetched ahead; the rest waits for the list to scroll, behind a progress row
		assertEquals("[0, 1, 2]", load(new Pages(50), 46).toString());
		load(new Pages(0), 0);
	}
}
