/*
 * Answers a tuner-state request locally by assembling a TunerState from three sources: the
 * provider's static station data, the user-specific station properties and the on-air tracks. The
 * last two are fetched through the inherited transport. Per-user fields are laid over copies of
 * the static stations, the listener is told of the new state, and the same state is returned. An
 * exception from the provider or from either call propagates before the listener is reached.
 */
package com.pridevia.android.service;

import com.pridevia.android.core.api.AffiliateBroadcastStatus;
import com.pridevia.android.core.api.GetAllOnAirTracksRequest;
import com.pridevia.android.core.api.GetStationsRequest;
import com.pridevia.android.core.api.GetTunerStateRequest;
import com.pridevia.android.core.api.Station;
import com.pridevia.android.core.api.StationGenre;
import com.pridevia.android.core.api.TunerState;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the tuner state from the stations' static data and the user's current data for them
 * (favourites, listeners, on-air tracks). GetTunerStateRequest itself is never sent.
 */
final class GetTunerStateRequestExecutor extends RequestExecutor<GetTunerStateRequest, GetTunerStateRequest.Response> {

	/**
	 * The stations, their genres and their affiliates' broadcast status, which change seldom.
	 */
	static final class StationStaticData {
		final Station[] stations;
		final StationGenre[] genres;
		final AffiliateBroadcastStatus[] broadcastStatus;

		StationStaticData(Station[] stations, StationGenre[] genres, AffiliateBroadcastStatus[] broadcastStatus) {
			this.stations = stations;
			this.genres = genres;
			this.broadcastStatus = broadcastStatus;
		}
	}

	interface StationStaticDataProvider {
		StationStaticData getStationStaticData() throws Exception;
	}

	interface TunerStateListener {
		void updateTunerState(TunerState state);
	}

	private final TunerStateListener listener;
	private final StationStaticDataProvider staticDataProvider;

	/**
	 * The provider is asked once for every request, before either transport call.
	 */
	GetTunerStateRequestExecutor(TunerStateListener listener, StationStaticDataProvider staticDataProvider) {
		this.listener = listener;
		this.staticDataProvider = staticDataProvider;
	}

	@Override
	protected GetTunerStateRequest.Response doRequest(GetTunerStateRequest request) throws Exception {
		StationStaticData staticData = staticDataProvider.getStationStaticData();
		GetStationsRequest.Response userStations = transport.doServiceCall(new GetStationsRequest(GetStationsRequest.DYNAMIC_USER_SPECIFIC_PROPERTY_LIST));
		GetAllOnAirTracksRequest.Response onAirTracks = transport.doServiceCall(new GetAllOnAirTracksRequest(request.stationIdentity));

		// Indexing by identity lets each static station find its user entry directly. If the user
		// list repeats an identity, its last entry wins.
		Map<String, Station> userStationMap = new HashMap<String, Station>();
		for (Station s : userStations.stations) {
			userStationMap.put(s.identity, s);
		}
		Station[] stations = new Station[staticData.stations.length];
		for (int i = 0; i < stations.length; i++) {
			Station s = staticData.stations[i];
			Station u = userStationMap.get(s.identity);
			// Stations keep the static order, and user stations with no static match are dropped.
			// Example: with static A and B and a user list holding a favourited B, A is used as it
			// is. B becomes a copy carrying B's radioactivity, online count and favourite flag.
			stations[i] = (u == null) ? s : new Station.Builder(s).setRadioactivity(u.radioactivity).setNumUsersOnline(u.numUsersOnline).setFavorited(u.favorited).build();
		}
		TunerState state = new TunerState.Builder().setStations(stations).setStationGenres(staticData.genres).setStationOnAirTrackData(onAirTracks.stationOnAirTrackData).setAffiliateBroadcastStatusData(staticData.broadcastStatus).build();
		listener.updateTunerState(state);
		return (new GetTunerStateRequest.Response(state));
	}
}
