package com.pridevia.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pridevia.android.core.api.StationPlistEntry;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Keeps two lookup tables between station identity and audio stream URL, built from a manifest
 * that is cached in shared preferences and replaced by updateManifest.
 */
public final class StationSkinManager
{
	private static final String TAG = StationSkinManager.class.getSimpleName();

	/**
	 * Reuseable JSON mapper instance. Note this is a thread safe object.
	 */
	private static final ObjectMapper jackson = new ObjectMapper();

	/**
	 * The preferences file is named after the fully qualified class name, so moving or renaming
	 * this class leaves any previously stored manifest unread.
	 */
	private static final String STATION_SKIN_MANAGER_PREFS_KEY = StationSkinManager.class.getName();

	private static final String STATION_SKIN_MANIFEST_PATH = "/asset/stations.plist";
	private static final String STATION_SKIN_MANIFEST_KEY = "station_skin_manifest";

	private Map<String, String> stationStreamMap;
	private Map<String, String> streamStationMap;
	private StationSkinManifest skinManifest;

	/**
	 * Internal representation for the manifest data.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
	public static final class StationSkinManifest
	{
		private final String baseUrl;
		private final StationPlistEntry[] stationSkinData;

		private StationSkinManifest(final String baseUrl, final StationPlistEntry[] stationSkinData)
		{
			this.baseUrl = baseUrl;
			this.stationSkinData = stationSkinData;
		}

		/** Constructor used for jackson deserialization */
		@SuppressWarnings("unused")
		private StationSkinManifest()
		{
			this.baseUrl = null;
			this.stationSkinData = null;
		}
	}

	/**
	 * The app context
	 */
	private final Context ctx;
	private final SharedPreferences prefs;

	public StationSkinManager(final Context ctx)
	{
		this.ctx = ctx;
		this.prefs = ctx.getSharedPreferences(STATION_SKIN_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);

		// Any failure reading or parsing the stored manifest is logged and swallowed, which leaves
		// the manager uninitialized until updateManifest succeeds.
		try
		{
			// load manifest data from shared preferences (if present)
			final String manifestData = this.prefs.getString(STATION_SKIN_MANIFEST_KEY, null);

			if (manifestData != null)
			{
				final StationSkinManager.StationSkinManifest manifest = jackson.readValue(manifestData, StationSkinManifest.class);

				setManifest(manifest);
				Log.i(TAG, "loaded skin manifest from preferences");
			}
			else
			{
				Log.i(TAG, "manifest data is null");
			}
		}
		catch (final Exception e)
		{
			Log.w(TAG, "problem loading stored manifest", e);
		}
	}

	/**
	 * Update the station skin manager with the current data
	 *
	 * @param skinBaseUrl - the base URL for the skin collection
	 */
	public void updateManifest(final String skinBaseUrl) throws Exception
	{
		// A base of B gives B + "/asset/stations.plist", so a base ending in a slash produces a
		// double slash.
		final String manifestUrl = String.format("%s%s", skinBaseUrl, STATION_SKIN_MANIFEST_PATH);

		Log.i(TAG, "downloading manifest from " + manifestUrl);
		final String manifestData = HttpUtils.getUrl(manifestUrl);
		Log.i(TAG, "downloaded manifest data ");
		final StationPlistEntry[] stationPlistEntries = StationPlistEntry.fromPlistXml(manifestData);
		final StationSkinManifest updatedManifest = new StationSkinManifest(skinBaseUrl, stationPlistEntries);

		// serialize and cache the data in shared preferences
		final String serializedManifest = jackson.writeValueAsString(updatedManifest);

		// Download and parse exceptions reach the caller before any state changes. The in-memory
		// manifest is replaced only when the preferences commit returns true, so a failed write
		// keeps the previous manifest in use.
		if (this.prefs.edit().putString(STATION_SKIN_MANIFEST_KEY, serializedManifest).commit())
		{
			// Holding the same lock as the lookup getters makes them see the old pair of maps or
			// the new pair, never one of each.
			synchronized (this)
			{
				setManifest(updatedManifest);
			}
		}
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Helper methods for converting a station identifier to an audio stream and vice versa
	// --------------------------------------------------------------------------------------------------------------------

	/**
	 * Get the audio stream url for the specified station identity.
	 *
	 * @param stationIdentity
	 * @return the stream url, or null if unknown
	 */
	public synchronized String getStreamUrlByStationIdentity(final String stationIdentity)
	{
		return this.stationStreamMap != null ? this.stationStreamMap.get(stationIdentity) : null;
	}

	/**
	 * Get the station idenity by the audio stream url.
	 *
	 * @param streamUrl
	 * @return the station identity, or null if unknown
	 */
	public synchronized String getStationIdentityByStreamUrl(final String streamUrl)
	{
		return this.streamStationMap != null ? this.streamStationMap.get(streamUrl) : null;
	}

	/**
	 * Check whether a skin manifest is currently loaded.
	 */
	public synchronized boolean initialized()
	{
		return this.skinManifest != null;
	}

	/**
	 * Resets the skin manager stored state to force the skins to be downloaded again. Note this method does not reset the
	 * stored json in the preferences.
	 */
	public synchronized void reset()
	{
		// Only the manifest is cleared, so the stream lookups keep answering from the previous
		// maps until a new manifest is set.
		this.skinManifest = null;
	}

	/**
	 * Populate the internal fields used to map the station identities and stream URLs based on the specified manifest.
	 *
	 * @param manifest - the manifest to get station data from
	 */
	private void setManifest(final StationSkinManifest manifest)
	{
		final Map<String, String> tmpStationStreamMap = new HashMap<String, String>();
		final Map<String, String> tmpStreamStationMap = new HashMap<String, String>();

		// With duplicate identities or stream URLs the later entry wins in that map. A null entry
		// array throws here, and the constructor catches it.
		for (final StationPlistEntry entry : manifest.stationSkinData)
		{
			tmpStationStreamMap.put(entry.identity, entry.audioStream);
			tmpStreamStationMap.put(entry.audioStream, entry.identity);
		}

		// assign local fields with the temporary state
		this.stationStreamMap = tmpStationStreamMap;
		// The maps are filled completely before being assigned, so a reader never sees a
		// half-built map.
		this.streamStationMap = tmpStreamStationMap;
		this.skinManifest = manifest;
	}

	/**
	 * Build the remote image URL for the specified identity.
	 *
	 * @param stationIdentity - the identity to load the image for
	 * @param imageFileName   - the name of the image to load
	 * @return the image URL, or null if no manifest base URL is known
	 */
	public String getStationImageRemoteUrl(final String stationIdentity, final String imageFileName)
	{
		// get a local reference before check and use to avoid a race condition
		final StationSkinManifest currentManifest = this.skinManifest;

		if (currentManifest != null && currentManifest.baseUrl != null)
		{
			// With base B, identity X and file f.png this gives B/asset/StationAssets/X/f.png.
			return String.format("%s/asset/StationAssets/%s/%s", currentManifest.baseUrl, stationIdentity, imageFileName);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Get all of the skin data
	 */
	public StationPlistEntry[] getStationSkinData()
	{
		// The manifest's own array is returned, so callers share it with this manager.
		final StationSkinManifest currentManifest = this.skinManifest;
		return currentManifest != null ? currentManifest.stationSkinData : null;
	}
}
