/*
 * Holds one track row of a list: the per-listing state copied from a Track, plus a static-data
 * record shared through StaticTrackDataCache. fromTrack builds an entry and derives its vote
 * state, the vote getters read that state, and getLastPlayedDateString turns the raw last-play
 * text into a display label. score and voteState are public and mutable, so row views change them
 * in place after a vote.
 */
package com.pridevia.tracklist;

import com.pridevia.android.core.api.Track;
import com.pridevia.android.core.api.VoteState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TrackListEntry {
	public boolean bombable;
	public boolean rocketable;
	public boolean rocketed;
	public boolean featured;
	public boolean inCurrentCatalog;
	public boolean isNewInCatalog;
	public String lastPlayTime;
	public String rocketerClient;
	public int totalNumPlays;
	public int vote;
	public String rocketerIdentity;
	public int score;
	public VoteState voteState;
	public String identity;
	public boolean blocked;
	public boolean favorited;
	public boolean favoriteable;
	
	/**
	 * Title, artist and image URLs come from the cache rather than being stored per entry, and
	 * stay fixed for the life of the entry.
	 */
	public final StaticTrackDataCache.TrackData staticData;
	
	
	
	public TrackListEntry(StaticTrackDataCache.TrackData staticData) {
		this.staticData = staticData;
	}


	public static TrackListEntry fromTrack(final Track track, final StaticTrackDataCache staticTrackDataCache) {
		// Registers the track's static fields with the cache, keyed by track identity among the
		// arguments, and uses the TrackData the cache returns.
		final StaticTrackDataCache.TrackData staticDataItem = staticTrackDataCache.addTrackData(track.identity, track.artist, track.artistUrlName, track.title, track.imageSizeFourUrl, track.imageSizeSevenUrl);
		
		final TrackListEntry entry = new TrackListEntry(staticDataItem);
		entry.rocketed = track.rocketed;
		entry.rocketable = track.rocketable;
		entry.bombable = track.bombable;
		entry.featured = track.featured;
		entry.inCurrentCatalog = track.inCurrentCatalog;
		entry.isNewInCatalog = track.isNewInCatalog;
		entry.lastPlayTime = track.lastPlayTime;
		entry.rocketerClient = track.rocketerClient;
		entry.totalNumPlays = track.totalNumPlays;
		entry.vote = track.vote;
		entry.rocketerIdentity = track.rocketerIdentity;
		entry.score = track.score;
		entry.blocked = track.blocked;
		entry.favorited = track.favorited;
		entry.favoriteable = track.favoriteable;
		entry.identity = track.identity;
		// Only the sign of vote matters: -1 gives DOWN, 3 gives UP, 0 gives CLEAR.
		if(entry.vote < 0) {
			entry.voteState = VoteState.DOWN;
		} else if(entry.vote > 0) {
			entry.voteState = VoteState.UP;
		} else {
			entry.voteState = VoteState.CLEAR;
		}
		return entry;
	}


	public boolean getVoteUpState() {
		return this.voteState == VoteState.UP;
	}

	public boolean getVoteDownState() {
		return this.voteState == VoteState.DOWN;
	}

	/**
	 * Returns Never for a null time, the local clock time for today, Yesterday for the previous
	 * local day, and a month-day-year date otherwise; text that does not parse leaves Sometime.
	 */
	public String getLastPlayedDateString() {
		String lastPlayTimeLocal = "Sometime";
		try {
			if (lastPlayTime == null) {
				lastPlayTimeLocal = "Never";
			} else {
				final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The stored text is read as GMT, while the today and yesterday checks use the
				// default calendar, so a play's day is judged in local time.
				iso8601Format.setTimeZone(TimeZone.getTimeZone("GMT"));
				final Date rawDate = iso8601Format.parse(lastPlayTime);

				final Calendar date = Calendar.getInstance();
				date.setTime(rawDate);

				final Calendar today = Calendar.getInstance();
				final Calendar yesterday = Calendar.getInstance();
				// Subtracting a day of year also rolls back the year, so on the first of January
				// yesterday matches the last day of the prior year.
				yesterday.add(Calendar.DAY_OF_YEAR, -1);

				if ((today.get(Calendar.YEAR) == date.get(Calendar.YEAR))
						&& (today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR))) {
					final SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa");
					lastPlayTimeLocal = formatter.format(date.getTime());
				} else if ((yesterday.get(Calendar.YEAR) == date.get(Calendar.YEAR))
						&& (yesterday.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR))) {
					lastPlayTimeLocal = "Yesterday";
				} else {
					final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
					lastPlayTimeLocal = formatter.format(date.getTime());
				}
			}
		} catch (ParseException e) {
		}
		return lastPlayTimeLocal;
	}
}
