/*
 * Drives one TrackListAdapter from an inline source that answers every fetch at once with three
 * entries. It reports a total of -1 for page 0 and 3 for later pages. After reset and an idle main
 * looper, it checks which pages were fetched and the row types in order.
 */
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
 * The who's-next list as VoteViewController pages it: a first page of three tracks on deck, a
 * line, then the candidates, the featured one among them drawn as its cover.
 */
@RunWith(RobolectricTestRunner.class)
public class VoteListTest {

	@Test
	public void onDeckThenALineThenCandidatesWithTheFeaturedOneAsACover() {
		TrackListAdapter adapter = new TrackListAdapter(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
				15, 100, 1, 3, false);
		final List<Integer> asked = new ArrayList<Integer>();
		adapter.setDatasource(new TrackListAdapter.PageDataSource() {
			@Override
			public CancelableRequest fetchPage(int page, TrackListAdapter.PageDataSink sink, long timestamp) {
				asked.add(page);
				List<TrackListEntry> entries = new ArrayList<TrackListEntry>();
				for (int i = 0; i < 3; i++) {
					entries.add(new TrackListEntry(null));
				}
				// Only page 1's middle entry is featured, so exactly one row should be type 1.
				entries.get(1).featured = page == 1;
				CancelableRequest request = new CancelableRequest() {
					@Override
					public void cancel() {
					}

					@Override
					public boolean wasCanceled() {
						return false;
					}
				};
				// the on-deck answer has no total; the candidates' total is 3
				sink.receivedPage(page, page == 0 ? -1 : 3, entries, request, timestamp);
				return request;
			}
		});
		adapter.reset();
		shadowOf(Looper.getMainLooper()).idle();
		// Page 1's three entries already meet its total of 3, so no page 2 is expected.
		assertEquals("[0, 1]", asked.toString());
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Types are appended as digits: three on-deck rows, the line, then three candidates
			// with the featured one in the middle.
			types.append(adapter.getGroupType(i));
		}
		// 0 a track, 1 a featured track, 2 no track (the line)
		assertEquals("0002010", types.toString());
	}
}
