package com.pridevia.tracklist;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * A fix sized cache that contains data that is being tracked when queries are performed. 
 */
public class StaticTrackDataCache {
	/** Log tag */
	private static final String TAG = StaticTrackDataCache.class.getSimpleName();
	
	/** The system service name of the track data cache */
	public static final String TRACK_DATA_CACHE_SERVICE = "com.pridevia.service.cache.trackdata";

	/** The maximum size of the cache */
	private final int maxCacheSize;

	/** The actual cache */
	private final HashMap<String, TrackDataImpl> data;
	
	/** The most recently used track data item */
	TrackDataImpl mostRecentlyUsed;
	
	/** The least recently used track data item */
	TrackDataImpl leastRecentyUsed;
	
	/**
	 * These counters are used only for logCacheStatistics. Adds count only newly created entries.
	 */
	private int cacheAdds; 
	private int cacheMiss;
	private int cacheHits;
	
	/**
	 * Default constructor
	 * @param size The maximal number of items in the track data cache, 0 disables caching
	 */
	public StaticTrackDataCache(int size) {
		// A size of 0 disables caching, and the map is then null.
		this.maxCacheSize = size;
		
		this.mostRecentlyUsed = null;
		this.leastRecentyUsed = null;
		
		cacheAdds = 0;
		cacheMiss = 0;
		cacheHits = 0;
		
		if(maxCacheSize == 0) {
			data = null;
		} else {
			data = new HashMap<String, TrackDataImpl>(size);
		}
	}
	
	
	/**
	 * Get the instance of the TrackDataCache
	 * @param context
	 * @return
	 */
	public static StaticTrackDataCache get(Context context) {
		// The activity context is tried first, then the application context. The method throws if
		// neither provides the service.
		StaticTrackDataCache service = (StaticTrackDataCache) context.getSystemService(TRACK_DATA_CACHE_SERVICE);
		if(service == null) { 
			service = (StaticTrackDataCache) context.getApplicationContext().getSystemService(TRACK_DATA_CACHE_SERVICE);
		}
		if(service == null) {
			throw new IllegalStateException("StaticTrackDataCache not available");
		}
		return service;
	}
	
	/**
	 * Get track data
	 * @param identity the identity
	 * @return the cached data or null
	 */
	public synchronized TrackData getTrackData(String identity) {
		// With caching disabled, every lookup returns null and no counter changes.
		if(maxCacheSize == 0) {
			return null;
		} else {
			// A hit moves the entry to the head of the usage list.
			TrackDataImpl t = data.get(identity);
			if(t != null) {
				promoteEntryToMostRecentlyUsed(t);
				cacheHits++;
			} else {
				cacheMiss++;	
			}
			return t;
		}
	}
	
	
	/**
	 * Add track data
	 * @param identity
	 * @param artist
	 * @param artistUrl
	 * @param title
	 * @param imageSizeFourUrl
	 * @param imageSizeSevenUrl
	 * @return the cached or newly created data
	 */
	public synchronized TrackData addTrackData(String identity, String artist, String artistUrl, String title, String imageSizeFourUrl, String imageSizeSevenUrl) {
		// With caching disabled, a new uncached object is returned on every call.
		final TrackDataImpl t;
		if (maxCacheSize == 0) {			
			t = new TrackDataImpl(identity, artist, artistUrl, title, imageSizeFourUrl, imageSizeSevenUrl);
		} else {

			// An existing entry is returned unchanged, and the new field values are ignored
			// because cached data is immutable.
			if (data.containsKey(identity)) {
				t = data.get(identity);
			} else {
				// do we have to make room?
				if (maxCacheSize == data.size()) {
					// get rid of the least recently used
					data.remove(leastRecentyUsed.identity);
					// The tail is unlinked and its predecessor becomes the new tail. For example,
					// with a maximum of 3, adding a 4th identity evicts the least recently used
					// one. An only entry has no predecessor: the chain is then empty.
					if (leastRecentyUsed.predecessor != null) {
						leastRecentyUsed.predecessor.successor = null;
					} else {
						mostRecentlyUsed = null;
					}
					leastRecentyUsed = leastRecentyUsed.predecessor;
				}

				// create new instance
				t = new TrackDataImpl(identity, artist, artistUrl, title, imageSizeFourUrl, imageSizeSevenUrl);
				// put them in the cache index
				data.put(identity, t);
				
				cacheAdds++;
			}

			// New and existing entries both move to the head.
			promoteEntryToMostRecentlyUsed(t);
		}
		return t;

	}
	
	
	/** Dump statistics */
	public void logCacheStatistics() {
		Log.i(TAG,"size: " + (data == null ? 0 : data.size()) + " cacheAdds: " + cacheAdds + " cacheHits: " + cacheHits + " cacheMiss: " + cacheMiss);
	}

	
	/**
	 * Move the entry to the head of the usage list
	 */
	private void promoteEntryToMostRecentlyUsed(TrackDataImpl t) {
		// The head entry needs no relinking.
		if(t != mostRecentlyUsed) {
			// we have to be updated
			// clip entry if it is in the chain
			if (t.predecessor != null) {
				// The entry is spliced out of the chain by joining its neighbours.
				t.predecessor.successor = t.successor;
			}
			if (t.successor != null) {
				t.successor.predecessor = t.predecessor;
			}
			// the least recently used entry moves up to its predecessor
			if (t == leastRecentyUsed) {
				leastRecentyUsed = t.predecessor;
			}
			// update most recently used
			if (mostRecentlyUsed != null) {
				// The entry is linked in front of the current head.
				mostRecentlyUsed.predecessor = t;
				t.successor = mostRecentlyUsed;
			}

			mostRecentlyUsed = t;

			// initialize if it isn't already
			if (leastRecentyUsed == null) {
				// The first entry ever added is both head and tail.
				leastRecentyUsed = t;
			}
		}
	}


	/** Track data implementation */
	private static class TrackDataImpl extends TrackData {
		
		/** Pointers to predecessor and successor for the double linked list */
		private TrackDataImpl predecessor = null;
		private TrackDataImpl successor = null;
		
		/**
		 * Default constructor
		 * @param identity
		 * @param artist
		 * @param artistUrl
		 * @param title
		 * @param imageFourUrl
		 * @param imageSevenUrl
		 */
		public TrackDataImpl(String identity, String artist, String artistUrl, String title, String imageFourUrl, String imageSevenUrl) {
			super(identity, artist, artistUrl, title, imageFourUrl, imageSevenUrl);
		}

	}
	
	
	/**
	 * The track data cache has immutable data (unlike {@link TrackListEntry})
	 */
	public static abstract class TrackData {
		/**
		 * Fields are final, so cached data can be shared across rows without copying.
		 */
		public final String identity;
		public final String artist;
		public final String artistUrl;
		public final String title;

        /** Album Art image Urls */
        public final String imageSizeFourUrl;
        public final String imageSizeSevenUrl;

		
		/**
		 * Default constructor
		 * @param identity
		 * @param artist
		 * @param artistUrl
		 * @param title
		 * @param imageSizeFourUrl
		 * @param imageSizeSevenUrl
		 */
		protected TrackData(String identity, String artist, String artistUrl, String title, String imageSizeFourUrl, String imageSizeSevenUrl) {
			this.identity = identity;
			this.artist = artist;
			this.artistUrl = artistUrl;
			this.title = title;

            this.imageSizeFourUrl = imageSizeFourUrl;
            this.imageSizeSevenUrl = imageSizeSevenUrl;
		}
	}
}
