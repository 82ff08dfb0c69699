/*
 * Exercises TrackListAdapter's paging under Robolectric. Pages answers each fetchPage at once from
 * a fixed total and logs the pages asked for. Held stores requests for the test to answer later.
 * Adapters get a Handler on the main looper, so tests idle that looper before asserting. The
 * featured flag only marks entries served after a change.
 */
package com.pridevia.tracklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.pridevia.android.core.api.CancelableRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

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
		/**
		 * Sent as the total with every answer; pages past it come back empty.
		 */
		final int total;
		final List<Integer> asked = new ArrayList<Integer>();
		/** Whether the entries served from now on are marked (featured), to tell them from earlier ones. */
		boolean marked;

		Pages(int total) {
			this.total = total;
		}

		@Override
		public CancelableRequest fetchPage(int page, TrackListAdapter.PageDataSink sink, long timestamp) {
			asked.add(page);
			List<TrackListEntry> entries = new ArrayList<TrackListEntry>();
			// Page p covers indexes p*15 up to min(total, p*15+15): with total 16, page 0 gets 15
			// entries and page 1 gets one.
			for (int i = page * 15; i < Math.min(total, page * 15 + 15); i++) {
				entries.add(new TrackListEntry(null));
				entries.get(entries.size() - 1).featured = marked;
			}
			// The sink gets the page before fetchPage returns, with this object as the request.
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

	/** Holds each page asked for until the test answers it, as a slow server does. */
	private static final class Held implements TrackListAdapter.PageDataSource {
		final List<Object[]> asked = new ArrayList<Object[]>();

		@Override
		public CancelableRequest fetchPage(int page, TrackListAdapter.PageDataSink sink, long timestamp) {
			CancelableRequest request = new Pages(0);
			asked.add(new Object[] {page, sink, request, timestamp});
			return request;
		}

		/** Answers the request asked for in turn with a full page of 15 of a total of 50. */
		void answer(int turn, boolean marked) {
			Object[] a = asked.get(turn);
			List<TrackListEntry> entries = new ArrayList<TrackListEntry>();
			for (int i = 0; i < 15; i++) {
				entries.add(new TrackListEntry(null));
				entries.get(i).featured = marked;
			}
			((TrackListAdapter.PageDataSink) a[1]).receivedPage((Integer) a[0], 50, entries, (CancelableRequest) a[2], (Long) a[3]);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A list of pages of 15 that has loaded from the pages as it does when first shown. */
	private static TrackListAdapter loaded(Pages pages, int pagesCached, int pagesBuffered) {
		// The 15 matches the pages the fakes serve; the last two arguments are 0 and false in
		// every test here.
		TrackListAdapter adapter = new TrackListAdapter(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
				15, pagesCached, pagesBuffered, 0, false);
		adapter.setDatasource(pages);
		adapter.reset();
		shadowOf(Looper.getMainLooper()).idle();
		return adapter;
	}

	private static List<Integer> load(Pages pages, int expectedRows) {
		assertEquals(expectedRows, loaded(pages, 100, 2).getGroupCount());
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

	@Test
	public void aRefreshFarDownTheListRenewsTheFirstPageForTheWayBack() {
		Pages pages = new Pages(100);
		TrackListAdapter adapter = loaded(pages, 4, 1);
		// scrolled down: the window of four pages slides past page 1
		adapter.setGuessedPosition(59);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pages.asked.toString(), pages.asked.contains(3));
		// Entries served from now on are featured, which tells the refresh's pages from the first
		// load's.
		pages.marked = true;
		adapter.refreshDataNow();
		shadowOf(Looper.getMainLooper()).idle();
		adapter.forceToPage0();
		// Holds only if page 0 was served again after marked was set.
		assertTrue(((TrackListEntry) adapter.getGroup(0)).featured);
	}

	@Test
	public void aResetDropsTheAnswersThatARefreshHeldBack() {
		TrackListAdapter adapter = loaded(new Pages(50), 100, 2);
		Held held = new Held();
		adapter.setDatasource(held);
		adapter.refreshDataNow();
		shadowOf(Looper.getMainLooper()).idle();
		// two of the three pages come back; the list waits for the third
		held.answer(0, false);
		held.answer(1, false);
		adapter.reset();
		// Turn 3 is the fourth request Held recorded, the first after the refresh's three, so it
		// is the reset's own.
		held.answer(3, true);
		// page 0 and the row that loads the rest
		assertEquals(16, adapter.getGroupCount());
	}

	@Test
	public void aPlayAtNoonGmtShowsAsNoon() {
		// Restored in finally, since setDefault changes the zone for the whole JVM.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		try {
			TrackListEntry entry = new TrackListEntry(null);
			// Today's date, so the expected text is the time of day alone, in 12-hour form.
			entry.lastPlayTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 12:30:00";
			assertEquals("12:30 PM", entry.getLastPlayedDateString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
