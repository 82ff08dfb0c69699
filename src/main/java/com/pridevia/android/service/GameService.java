/*
 * Runs the app's background service, which every API request goes through and which keeps shared
 * client state. Callers bind through LocalBinder and call startRequest; a matching RequestExecutor
 * runs on a six-thread pool and sends its call through GameServiceTransportProxy. The proxy
 * reauthenticates with stored credentials when the server reports a cookie problem, stores
 * credentials after a login succeeds, and maps server errors to ErrorState values. Error states
 * are held in one set and announced with local broadcasts. The station skin manifest and static
 * station data are fetched in the background, with at most one pending job of each kind, and are
 * refreshed once they pass a staleness age.
 */
package com.pridevia.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.StationSkinManager;
import com.pridevia.android.core.api.AbstractUserAuthenticationResponse;
import com.pridevia.android.core.api.AssetRootRequest;
import com.pridevia.android.core.api.AuthenticateUserByFacebookRequest;
import com.pridevia.android.core.api.AuthenticateUserRequest;
import com.pridevia.android.core.api.GetBroadcastStatusRequest;
import com.pridevia.android.core.api.GetCandidateTracksRequest;
import com.pridevia.android.core.api.GetOnAirTrackRequest;
import com.pridevia.android.core.api.GetOnDeckTracksRequest;
import com.pridevia.android.core.api.GetStationStreamUrlRequest;
import com.pridevia.android.core.api.GetStationsRequest;
import com.pridevia.android.core.api.GetTunerStateRequest;
import com.pridevia.android.core.api.PrideviaAlphaApiRequest;
import com.pridevia.android.core.api.PrideviaAlphaApiResponse;
import com.pridevia.android.core.api.PrideviaApiHttpTransport;
import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.core.api.PrideviaApiResponse;
import com.pridevia.android.core.api.PrideviaApiTransport;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.ListenEventRequest;
import com.pridevia.android.core.api.SetCurrentStationRequest;
import com.pridevia.android.core.api.Station;
import com.pridevia.android.core.api.StationGenre;
import com.pridevia.android.core.api.StationPlistEntry;
import com.pridevia.android.core.api.TunerState;
import com.pridevia.android.core.api.UpdateLocalStationDataRequest;
import com.urbanairship.push.PushManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the collaborators created in onCreate and released in onDestroy; all methods that read or
 * change the error set or the pending-job futures lock on this instance.
 */
public final class GameService extends Service {

	/**
	 * Rough grade of the active connection, from getBandwith: TOO_LOW when there is no usable link
	 * or a slow or unknown radio, NON_ERRATIC for wired, Wi-Fi, WiMAX, LTE and eHRPD.
	 */
	public enum Bandwidth {
		TOO_LOW, OK, NON_ERRATIC
	}

	/**
	 * Sent with every ERROR_NOTIFICATION to tell receivers whether the carried ErrorState was just
	 * added or just removed.
	 */
	public enum ErrorAction {
		SET, CLEAR
	}

	/**
	 * Conditions kept in the errors set; most are set from server error names in
	 * GameServiceTransportProxy, and NO_NETWORK comes from connectivity changes.
	 */
	public enum ErrorState {
		NO_NETWORK,

		/** You've been banned. */
		BANNED_USER,

		/** You need to confirm your user account. */
		UNCONFIRMED_USER,

		/** Banned device */
		BANNED_DEVICE,

		/** You need to upgrade or update your client. */
		UNSUPPORTED_CLIENT,

		/** Pridevia service is down for maintenance. Try again later. */
		DOWN_FOR_MAINTENANCE,

		/** You're not approved for the beta */
		UNAPPROVED_FOR_BETA,

		/** Reauthentication failed */
		REAUTHENTICATION_FAILED,

		/** Pridevia service is full. */
		SERVICE_FULL,

		/** User is not authorized on the current client. */
		USER_NOT_AUTHORIZED_ON_CLIENT,

		/** No user credentials, either they were never stored or the stored credentials are invalid */
		NO_USER_CREDENTIALS
	}

	/**
	 * Action of the local broadcast sent on every change to the error set; the ErrorState and
	 * ErrorAction go in the extras under ERROR_STATE and ERROR_ACTION.
	 */
	public static final String ERROR_NOTIFICATION = "com.pridevia.android.service.GameService.ERROR_NOTIFICATION";
	public static final String ERROR_STATE = "errorState";
	public static final String ERROR_ACTION = "errorAction";

	private static final String TAG = GameService.class.getSimpleName();
	/**
	 * Current error states; each appears at most once, and a broadcast goes out only when
	 * membership actually changes.
	 */
	private final Set<ErrorState> errors = EnumSet.noneOf(ErrorState.class);

	private ExecutorService threadPool;

	/**
	 * The raw HTTP transport; request executors get transportProxy instead, which wraps this one
	 * with reauthentication and error tracking.
	 */
	private PrideviaApiTransport transport = null;
	private GameServiceTransportProxy transportProxy = null;
	/**
	 * Loaded from LocalStateManager in onCreate, replaced after each successful login, and cleared
	 * on logout; reauthenticate reads it.
	 */
	private PrideviaUserCredentials currentUserCredentials = null;
	private LocalStateManager localStateManager = null;
	private NetworkStateListener networkStateListener = null;
	private ConnectivityManager connectivityManager = null;
	private AndomediaTracker andomediaTracker = null;
	
	// Latest tuner state reported by the tuner state executor
	private volatile TunerState currentTunerState = null;

	private StationSkinManager stationSkinManager;
	/**
	 * Non-null while a manifest job is pending; readers join it rather than submit a second job,
	 * and the job sets it back to null when it ends.
	 */
	private Future<StationSkinManager> stationSkinManifestUpdateFuture;
	/**
	 * Set only when a manifest update succeeds; it starts at 0, so the first staleness check
	 * always starts an update.
	 */
	private long stationSkinManifestUpdateTime;

    /**
     * Same single-pending-job rule as the manifest future, for the station list, genres and
     * broadcast status.
     */
    private Future<GetTunerStateRequestExecutor.StationStaticData> stationStaticDataFuture;    
    private GetTunerStateRequestExecutor.StationStaticData stationStaticData;
    /**
     * Set only when a retrieval succeeds; 0 at start makes the first staleness check fetch right
     * away.
     */
    private long stationStaticDataRetrieveTime;
    
	/**
	 * Maps the active network to a Bandwidth grade: no network or a network that is not connecting
	 * gives TOO_LOW, mobile networks are graded by radio subtype, and other link types are graded
	 * by type.
	 */
	public Bandwidth getBandwith() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		Bandwidth result;
		if (info == null || !info.isConnectedOrConnecting()) {
			result = Bandwidth.TOO_LOW;
		} else {
			int type = info.getType();
			switch (type) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
					// For example, a mobile link on HSDPA gives OK, EDGE gives TOO_LOW and LTE
					// gives NON_ERRATIC; any subtype not listed falls to TOO_LOW.
					int subType = info.getSubtype();
					switch (subType) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							result = Bandwidth.TOO_LOW;
							break;
						case TelephonyManager.NETWORK_TYPE_CDMA:
							result = Bandwidth.TOO_LOW;
							break;
						case TelephonyManager.NETWORK_TYPE_EDGE:
							result = Bandwidth.TOO_LOW;
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_GPRS:
							result = Bandwidth.TOO_LOW;
							break;
						case TelephonyManager.NETWORK_TYPE_HSDPA:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_HSPA:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_HSUPA:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_IDEN:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							result = Bandwidth.NON_ERRATIC;
							break;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
							result = Bandwidth.NON_ERRATIC;
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							result = Bandwidth.OK;
							break;
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							result = Bandwidth.TOO_LOW;
							break;
						default:
							result = Bandwidth.TOO_LOW;
							break;
					}
					break;
				// Wi-Fi, WiMAX and Ethernet count as steady links whatever their speed; Bluetooth
				// is OK and unknown link types are TOO_LOW.
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_ETHERNET:
					result = Bandwidth.NON_ERRATIC;
					break;
				case ConnectivityManager.TYPE_BLUETOOTH:
					result = Bandwidth.OK;
					break;
				default:
					result = Bandwidth.TOO_LOW;
					break;
			}
		}
		return result;
	}

	/**
	 * Sends the change through LocalBroadcastManager, so only receivers inside this app get it.
	 */
	private void broadcastError(ErrorState errorState, ErrorAction action) {
		Intent set = new Intent();
		set.setAction(GameService.ERROR_NOTIFICATION);
		set.putExtra(GameService.ERROR_STATE, errorState);
		set.putExtra(GameService.ERROR_ACTION, action);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(set);
	}

	private void printConfiguration() {
		PrideviaSystemConfiguration cfg = PrideviaSystemConfiguration.get(this);
		Log.i(TAG, String.format("Pridevia App Info \n" + "App Version %s \n" + "Pridevia server %s \n" + "Use HTTPS %s \n" + "Chat server %s \n" + "Svn Rev %s\n" + "Svn URL %s\n" + "Client Name %s\n" + "User Agent %s\n" + "Machine Id %s\n", cfg.getAppVersion(), cfg.getPrideviaServer(), cfg.useHttps(), cfg.getChatServer(), cfg.getBuildSvnLastChangedRev(), cfg.getBuildSvnURL(), cfg.getClientName(), cfg.getHttpUserAgent(), cfg.getMachineId()));
	}

	/**
	 * Adds the state and broadcasts SET only if it was absent, so repeated failures with the same
	 * error send a single notification.
	 */
	private synchronized void setErrorState(ErrorState errorState) {
		if (!errors.contains(errorState)) {
			errors.add(errorState);
			broadcastError(errorState, ErrorAction.SET);
		}
	}

	/**
	 * Iterates a copy because clearErrorState removes from errors, and removing from the set while
	 * looping over it would fail; each cleared state sends its own CLEAR broadcast.
	 */
	public synchronized void resetErrorState() {
		Log.i(TAG, "reset error state");
		Set<ErrorState> errorsCopy = EnumSet.copyOf(errors);
		for (ErrorState err : errorsCopy) {
			clearErrorState(err);
		}
	}

	/**
	 * Broadcasts CLEAR only when the state was present, so clearing an absent state has no effect.
	 */
	private synchronized void clearErrorState(ErrorState errorState) {
		if (errors.contains(errorState)) {
			errors.remove(errorState);
			broadcastError(errorState, ErrorAction.CLEAR);
		}
	}

	/**
	 * Returns the live set itself, not a copy, so the caller sees later additions and removals.
	 */
	public Set<ErrorState> getCurrentErrorState() {
		return errors;
	}

	/**
	 * Called once when the listener starts and again on every connectivity broadcast; null or
	 * not-connecting info sets NO_NETWORK, and anything else clears it.
	 */
	public void onNetworkInfoChanged(NetworkInfo currentNetworkInfo) {
		if (currentNetworkInfo == null || !currentNetworkInfo.isConnectedOrConnecting()) {
			Log.i(TAG, "network unavailable");
			setErrorState(ErrorState.NO_NETWORK);
		} else {
			clearErrorState(ErrorState.NO_NETWORK);
			Log.i(TAG, "currently active network " + currentNetworkInfo);
		}
	}

	/**
	 * Every client gets the same LocalBinder, which hands back this service instance directly.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		Log.i(TAG, "binding for " + intent);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "inbinding for " + intent);
		return super.onUnbind(intent);
	}

	/**
	 * The order matters: the pool and connectivityManager must exist before the network listener
	 * runs its first check, and transport must be built before the two background fetches are
	 * submitted, because those jobs call it.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		/** log the current configuration */
		printConfiguration();

		// Six threads shared by request executors and the background manifest and static-data
		// jobs; the factory numbers the threads from 0 and runs them one step below normal
		// priority.
		threadPool = Executors.newFixedThreadPool(6, new ThreadFactory() {
			int n = 0;

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "pridevia-game-service-executor-" + (n++));
				t.setPriority(Thread.NORM_PRIORITY - 1);
				return t;
			}
		});

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		andomediaTracker = new AndomediaTracker();
		andomediaTracker.initialize();
		// Starts from an empty error set; the listener start below may add NO_NETWORK right away.
		errors.clear();
		localStateManager = LocalStateManager.sharedInstance(getApplicationContext());
		// Restores the credentials from the last successful login so that reauthentication works
		// without asking the user again.
		currentUserCredentials = localStateManager.getObject(PrideviaUserCredentials.class);
		Log.i(TAG, "retrieved stored user credentials " + currentUserCredentials);
		networkStateListener = new NetworkStateListener();
		networkStateListener.start(this);

		// Configure the transport.
		PrideviaSystemConfiguration systemConfig = PrideviaSystemConfiguration.get(this);
		transport = new PrideviaApiHttpTransport.Builder().setHost(systemConfig.getPrideviaServer()).setHttpsSupported(systemConfig.useHttps()).setPrideviaClientName(systemConfig.getClientName()).setPrideviaMachineId(systemConfig.getMachineId()).setUserAgent(systemConfig.getHttpUserAgent()).setContext(getApplicationContext()).build();
		
		stationSkinManager = new StationSkinManager(getApplicationContext());
        // Both fetches run on the pool; the static-data job blocks on the manifest, because it
        // needs the skin station identities.
        startStationStaticDataUpdateIfStale();
		startManifestUpdateIfStale();

		// Created last; startRequest hands this proxy to every executor.
		transportProxy = new GameServiceTransportProxy();
		Log.i(TAG, "create service");
	}

	/**
	 * shutdownNow interrupts running jobs and drops queued ones; the transport is closed after the
	 * pool so that no new call is submitted while it closes.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		threadPool.shutdownNow();
		threadPool = null;

		transport.close();
		transport = null;
		andomediaTracker.shutDown();
		andomediaTracker = null;
		networkStateListener.stop();
		networkStateListener = null;
	}

	/**
	 * Keeps the credentials in memory only if they were persisted, so memory and storage do not
	 * disagree after a restart.
	 */
	private final void setCurrentUserCredentials(final PrideviaUserCredentials credentials) {
		if (localStateManager.persistObject(credentials)) {
			currentUserCredentials = credentials;
		} else {
			Log.e(TAG, "unable to persist current user credentials");
		}
	}

	/**
	 * Clears user properties, stored and in-memory credentials, the transport's persistent state
	 * and every error state; each cleared error sends a CLEAR broadcast.
	 */
	public final void logoutCurrentUser() {
		Log.i(TAG, "logout current user");
		PrideviaUserProperties jup = PrideviaUserProperties.getInstance();
		jup.clear();
		localStateManager.deleteObject(PrideviaUserCredentials.class);
		currentUserCredentials = null;

		// Make sure the transport's persistent state is reset.
		transport.resetPersistentState();

		resetErrorState();
	}

	public boolean hasUserCredentials() {
		return currentUserCredentials != null;
	}

	/**
	 * Fetches the asset base URL and loads the skin manifest from it. The finally block clears the
	 * pending future on success or failure, so a failed update can be started again on the next
	 * call.
	 */
	private Future<StationSkinManager> startStationManifestUpdate() {
		Log.i(TAG, "submitting manifest update job");
		return (threadPool.submit(new Callable<StationSkinManager>() {
			@Override
			public StationSkinManager call() throws Exception {
				try {
					Log.i(TAG, "running manifest update job");
					AssetRootRequest.Response response = transport.doServiceCall(new AssetRootRequest("iphone"));
					Log.i(TAG, "got base url response  " + response.result.baseUrl);
					stationSkinManager.updateManifest(response.result.baseUrl);
					// Stamped only after updateManifest returns, so a failed update leaves the
					// manifest stale and a later check retries.
					stationSkinManifestUpdateTime = System.currentTimeMillis();
					return stationSkinManager;
				} finally {
					synchronized (GameService.this) {
						stationSkinManifestUpdateFuture = null;
					}
				}
			}
		}));
	}

	/**
	 * Copies the identity, display name, token, Facebook uid, parsed gender and birth date, and
	 * station identity from a login response into the shared PrideviaUserProperties.
	 */
	public void setUserProperties(final AbstractUserAuthenticationResponse r) {
		PrideviaUserProperties jup = PrideviaUserProperties.getInstance();
		jup.setCurrentUserIdentity(r.identity);
		jup.setCurrentUserName(r.displayName);
		jup.setCurrentUserChatToken(r.token);
		jup.setCurrentUserFacebookUid(r.facebookUid);
		jup.setCurrentUserGender(PrideviaUserProperties.genderFromString(r.gender));
		jup.setCurrentUserBirthDate(PrideviaUserProperties.dateFromString(r.birthDate));
		jup.setCurrentStationIdentity(r.stationIdentity);
	}

	/**
	 * Returns null until a manifest has been loaded at least once.
	 */
	public String getStationImageRemoteUrl(final String stationIdentity, final String imageFileName) {
		return (stationSkinManager.initialized() ? stationSkinManager.getStationImageRemoteUrl(stationIdentity, imageFileName) : null);
	}

	/**
	 * Looks the station up in the latest tuner state; returns null before any tuner state has
	 * arrived or when the identity is not in it.
	 */
	public final Station getStationByIdentity(String identity) {
		Station result = null;
		if (currentTunerState != null) {
			result = currentTunerState.stationIdentityStationMap.get(identity);
		}
		return result;
	}
	
	/**
	 * Starts an update only if none is pending and the last success was more than 600000 ms, that
	 * is ten minutes, ago; a success at 12:00:00 makes a check at 12:09 do nothing and one at
	 * 12:11 submit a job.
	 */
	private synchronized void startManifestUpdateIfStale() {
		if (stationSkinManifestUpdateFuture == null && (System.currentTimeMillis() - stationSkinManifestUpdateTime) > 600000L) {
			Log.i(TAG, "station skin manifest is stale.  starting update");
			stationSkinManifestUpdateFuture = startStationManifestUpdate();
		}
	}
	
	/**
	 * Returns right away once any manifest has loaded, even a stale one; otherwise it joins or
	 * starts the pending job. It waits on the future outside the lock, so other threads can still
	 * use the service while the fetch runs.
	 */
	StationSkinManager ensureSkinManager() throws Exception {
		Future<StationSkinManager> localCopyFuture;
		synchronized (this) {
			if (stationSkinManager.initialized()) {
				return stationSkinManager;
			} else {
				if (stationSkinManifestUpdateFuture == null) {
					stationSkinManifestUpdateFuture = startStationManifestUpdate();
				}
				localCopyFuture = stationSkinManifestUpdateFuture;
			}
		}
		return localCopyFuture.get();
	}
	
	/**
	 * Unlike ensureSkinManager, this always waits for a fresh fetch, joining one already pending
	 * or starting a new one; exceptions from the job surface here through Future.get.
	 */
	StationSkinManager ensureUpdatedSkinManager() throws Exception {
		Future<StationSkinManager> localCopyFuture;
		synchronized (this) {
		    if (stationSkinManifestUpdateFuture == null) {
		        stationSkinManifestUpdateFuture = startStationManifestUpdate();
		    }
		    localCopyFuture = stationSkinManifestUpdateFuture;
		}
		return localCopyFuture.get();
	}
	
	/**
	 * Waits for a fresh static-data retrieval even when cached data exists, joining a pending one
	 * if there is one.
	 */
	GetTunerStateRequestExecutor.StationStaticData ensureUpdatedStationStaticData() throws Exception {
	    Future<GetTunerStateRequestExecutor.StationStaticData> localStationStaticDataFuture;
        synchronized (this) {
	        if (stationStaticDataFuture == null) {
	            stationStaticDataFuture = startStationStaticDataRetrieval();
	        }
	        localStationStaticDataFuture = stationStaticDataFuture;
	    }
	    return localStationStaticDataFuture.get();
	}
	
	/**
	 * Keeps the stations whose identity is in the set, in their original order; an empty set gives
	 * an empty array.
	 */
	Station[] filterStationsByStationIdentities(Station[] stations, Set<String> filterIdentities) {
	    List<Station> filteredStations = new LinkedList<Station>();
        for (Station s : stations) {
            if (filterIdentities.contains(s.identity)) {
                filteredStations.add(s);
            }
        }
        return(filteredStations.toArray(new Station[filteredStations.size()]));
	}
	
	/**
	 * Keeps every genre, even one left with no stations, and rebuilds each genre with only the
	 * station identities in the set, in the same order.
	 */
	StationGenre[] filterStationGenresByStationIdentities(StationGenre[] stationGenres, Set<String> filterIdentities) {
        List<StationGenre> filteredStationGenres = new LinkedList<StationGenre>();
        for (StationGenre sg : stationGenres) {
            List<String> genreStationIdentities = new LinkedList<String>();
            for (String stationIdentity : sg.stationIdentities) {
                if (filterIdentities.contains(stationIdentity)) {
                    genreStationIdentities.add(stationIdentity);
                }
            }
            filteredStationGenres.add(new StationGenre(sg.genre, genreStationIdentities.toArray(new String[genreStationIdentities.size()])));
        }
        return(filteredStationGenres.toArray(new StationGenre[filteredStationGenres.size()]));
	}
	
    /**
     * Collects the identities listed in the skin data; it may block until the first manifest load
     * finishes.
     */
    Set<String> getSkinStationIdentities() throws Exception {
        StationPlistEntry[] skinData = ensureSkinManager().getStationSkinData();
        Set<String> skinStationIdentities = new HashSet<String>();
        for (StationPlistEntry e : skinData) {
            skinStationIdentities.add(e.identity);
        }
        return(skinStationIdentities);
    }
    
    /**
     * Builds the static data in steps: skin identities, then the full station list cut down to
     * skinned stations, then genres cut down to those stations, then the broadcast status for
     * every broadcaster of the kept stations.
     */
    private Future<GetTunerStateRequestExecutor.StationStaticData> startStationStaticDataRetrieval() {
        return (threadPool.submit(new Callable<GetTunerStateRequestExecutor.StationStaticData>() {
            @Override
            public GetTunerStateRequestExecutor.StationStaticData call() throws Exception {
                try {
                    Log.i(TAG, "starting station static data retrieval");
                    // This can wait on the manifest job while holding a pool thread.
                    Set<String> skinStationIdentities = getSkinStationIdentities();
                    Log.i(TAG, "got station skin identities");
                    GetStationsRequest.Response getStationsResponse =
			                transport.doServiceCall(new GetStationsRequest(GetStationsRequest.STATIC_GENERIC_PROPERTY_LIST));
                    Station[] stations = filterStationsByStationIdentities(getStationsResponse.stations, skinStationIdentities);
                    Set<String> filteredStationIdentities = new HashSet<String>();
                    for (Station s : stations) {
                        filteredStationIdentities.add(s.identity);
                    }
                    // Genres are filtered against the kept stations rather than the skin set, so a
                    // skinned identity the server did not return is dropped from the genres too.
                    StationGenre[] genres =filterStationGenresByStationIdentities(getStationsResponse.genres, filteredStationIdentities);
                    // A set, so a broadcaster shared by several stations is requested only once.
                    Set<String> affiliates = new HashSet<String>();
                    for (Station s : stations) {
                        affiliates.addAll(Arrays.asList(s.broadcasters));
                    }
                    GetBroadcastStatusRequest.Response getBroadcastStatusResponse =
                            transport.doServiceCall(new GetBroadcastStatusRequest(affiliates.toArray(new String[affiliates.size()])));
                    Log.i(TAG, "done with static station data retrieval");
                    // The data, its timestamp and the cleared future change together under the
                    // lock, so a reader never sees new data with a pending future still set.
                    synchronized (GameService.this) {
                        stationStaticData =
                                new GetTunerStateRequestExecutor.StationStaticData(stations, genres, getBroadcastStatusResponse.result);
                        stationStaticDataRetrieveTime = System.currentTimeMillis();
                        stationStaticDataFuture = null;
                    }
                    return(stationStaticData);
                } finally {
                    synchronized (GameService.this) {
                        stationStaticDataFuture = null;
                    }
                }
            }
        }));
    }
    
    /**
     * Returns cached data of any age without waiting; it blocks only before the first successful
     * retrieval.
     */
    GetTunerStateRequestExecutor.StationStaticData ensureStationStaticData() throws Exception {
        Future<GetTunerStateRequestExecutor.StationStaticData> localStationStaticDataFuture;
        synchronized(this) {
            if (stationStaticData != null) {
                return(stationStaticData);
            }
            if (stationStaticDataFuture == null) {
                stationStaticDataFuture = startStationStaticDataRetrieval();
            }
            localStationStaticDataFuture = stationStaticDataFuture;
        }
        return(localStationStaticDataFuture.get());
    }
	
    /**
     * Staleness here is 300000 ms, five minutes; the refresh runs in the background and does not
     * replace the cached data until it succeeds.
     */
    private synchronized void startStationStaticDataUpdateIfStale() {
        if (stationStaticDataFuture == null && (System.currentTimeMillis() - stationStaticDataRetrieveTime) > 300000L) {
            Log.i(TAG, "station static data is stale.  kicking off retrieval");
            stationStaticDataFuture = startStationStaticDataRetrieval();
        }
    }
    
	/**
	 * Given to each tuner-state executor: it starts background refreshes of both kinds of data
	 * when they are stale, then returns cached static data at once, or waits only when none exists
	 * yet.
	 */
	private final GetTunerStateRequestExecutor.StationStaticDataProvider stationStaticDataProvider = new GetTunerStateRequestExecutor.StationStaticDataProvider() {
        @Override
        public GetTunerStateRequestExecutor.StationStaticData getStationStaticData() throws Exception {
            startStationStaticDataUpdateIfStale();
            startManifestUpdateIfStale();
            return(ensureStationStaticData());
        }
	};

	/**
	 * Keeps the latest tuner state in a volatile field; getStationByIdentity and the listen-event
	 * executor read it from other threads.
	 */
	private final GetTunerStateRequestExecutor.TunerStateListener tunerStateListener = new GetTunerStateRequestExecutor.TunerStateListener() {
		@Override
		public void updateTunerState(TunerState state) {
			currentTunerState = state;
		}
	};

	/**
	 * Chooses the executor by the request's runtime type, falling back to DefaultRequestExecutor;
	 * the unchecked cast is safe only because each branch returns an executor whose type
	 * parameters match that request.
	 */
	@SuppressWarnings("unchecked")
	private <T extends PrideviaApiRequest<B>, B extends PrideviaApiResponse, E extends RequestExecutor<?, ?>> E getExecutorForRequest(final T request) {
		if (request instanceof GetTunerStateRequest) {
			return (E) new GetTunerStateRequestExecutor(tunerStateListener, stationStaticDataProvider);
		} else if (request instanceof GetStationStreamUrlRequest) {
			return (E) new GetStationStreamUrlRequestExecutor();
		} else if (request instanceof ListenEventRequest) {
			return (E) new ListenEventRequestExecutor();
		} else if (request instanceof UpdateLocalStationDataRequest) {
		    return((E) new UpdateLocalStationDataRequestExecutor());
		} else {
			return (E) new DefaultRequestExecutor<T, B>();
		}
	}
	
	/**
	 * Sets up a new executor with the request, callback and proxy, then queues it on the pool; the
	 * method returns before the request runs and ignores the Future.
	 */
	@SuppressWarnings("unchecked")
	public <T extends PrideviaApiRequest<B>, B extends PrideviaApiResponse> void startRequest(T request, PrideviaTransportCallback<T, B> callback) {
		RequestExecutor<T, B> e = getExecutorForRequest(request);
		e.setRequest(request);
		e.setCallback(callback);
		e.setTransport(transportProxy);
		threadPool.submit(e);
	}
	
	/**
	 * Sends the request without a callback, so its result can be seen only through side effects
	 * such as error states.
	 */
	public <T extends PrideviaApiRequest<B>, B extends PrideviaApiResponse> void startRequest(T request) {
		startRequest(request, null);
	}

	/**
	 * Lets clients in the same process get the service object straight from the binder returned by
	 * onBind.
	 */
	public class LocalBinder extends Binder {
		public GameService getService() {
			return GameService.this;
		}
	}

	LocalBinder mBinder = new LocalBinder();

	/**
	 * Answers from the skin manifest instead of a server call, so the first request may wait for
	 * the manifest to load.
	 */
	private final class GetStationStreamUrlRequestExecutor extends RequestExecutor<GetStationStreamUrlRequest, GetStationStreamUrlRequest.Response> {
		@Override
		protected GetStationStreamUrlRequest.Response doRequest(GetStationStreamUrlRequest request) throws Exception {
            String streamUrl = ensureSkinManager().getStreamUrlByStationIdentity(request.stationIdentity);
			Log.i(TAG, "returning stream url " + streamUrl + " for station " + request.stationIdentity);
			return (new GetStationStreamUrlRequest.Response(streamUrl));
		}
	}

    /**
     * Forces both a fresh manifest and fresh static data before returning an empty response; a
     * failure in either fetch propagates out of doRequest.
     */
    private final class UpdateLocalStationDataRequestExecutor extends RequestExecutor<UpdateLocalStationDataRequest, UpdateLocalStationDataRequest.Response> {
        @Override
        protected UpdateLocalStationDataRequest.Response doRequest(UpdateLocalStationDataRequest request) throws Exception {
            ensureUpdatedSkinManager();
            ensureUpdatedStationStaticData();
            return(new UpdateLocalStationDataRequest.Response());
        }
    }
    
	private final class ListenEventRequestExecutor extends RequestExecutor<ListenEventRequest, ListenEventRequest.Response> {
		/**
		 * Returns null when no tuner state has arrived or the station is not in it; both cases are
		 * logged as warnings.
		 */
		private String getAndomediaId(String stationIdentity) {
			String andomediaId = null;
			if (currentTunerState != null) {
				Station listeningStation = currentTunerState.stationIdentityStationMap.get(stationIdentity);
				if (listeningStation != null) {
					andomediaId = listeningStation.androidAndomediaId;
				} else {
					Log.w(TAG, "station not found in tuner state while mapping andomedia id");
				}
			} else {
				Log.w(TAG, "no tuner state found retrieving andomedia id");
			}
			return (andomediaId);
		}

		/**
		 * START starts a tracker task for the station's mapped id, skipping it when there is no
		 * id; STOP stops the current task. Other actions touch the tracker not at all.
		 */
		private void handleAndomedia(ListenEventRequest request) {
			if (ListenEventRequest.START_ACTION.equals(request.action)) {
				String andomediaId = getAndomediaId(request.stationIdentity);
				if (andomediaId != null) {
					andomediaTracker.startNewTrackerTask(andomediaId);
				} else {
					Log.w(TAG, "unable to get andomediaId for " + request.stationIdentity);
				}
			}
			if (ListenEventRequest.STOP_ACTION.equals(request.action)) {
				andomediaTracker.stopCurrentTrackerTask();
			}
		}

		@Override
		protected ListenEventRequest.Response doRequest(ListenEventRequest request) throws Exception {
			handleAndomedia(request);
			return (transport.doServiceCall(request));
		}
	}

	/**
	 * Watches connectivity broadcasts and sends the active network to onNetworkInfoChanged.
	 */
	private class NetworkStateListener extends BroadcastReceiver {

		private Context appContext = null;

		/**
		 * Does nothing after the first call, since appContext is then set; the current network is
		 * checked before registering, so the error state is right even if no broadcast ever comes.
		 */
		void start(Context ctx) {
			if (appContext == null) {
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				onNetworkInfoChanged(netInfo);
				appContext = ctx.getApplicationContext();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				appContext.registerReceiver(this, filter);
			}
		}

		/**
		 * Unregisters only if start registered; appContext is not reset, so calling stop twice
		 * would unregister twice.
		 */
		void stop() {
			if (appContext != null) {
				appContext.unregisterReceiver(this);
			}
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Log.i(TAG, "received connectivity change notification");
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				onNetworkInfoChanged(netInfo);

			}
		}
	}

	/**
	 * Wraps the raw transport for request executors. Alpha API requests get reauthentication,
	 * credential storage and error-state updates; other requests pass straight through.
	 */
	private final class GameServiceTransportProxy implements PrideviaApiTransport {
		/**
		 * Server error names that mean the session cookie is unusable; only these start a
		 * reauthenticate-and-retry.
		 */
		private final Set<String> reauthenticationTriggerErrors = new HashSet<String>();
		private final Set<Class<? extends PrideviaAlphaApiRequest<?>>> authenticatingRequests;
		/**
		 * Server error names that set an ErrorState on failure; a name not in the map is only
		 * logged.
		 */
		private final Map<String, ErrorState> errorNameStateMap;
		/**
		 * Errors to automatically clear per request message
		 */
		private final Map<Class<? extends PrideviaAlphaApiRequest<?>>, Set<ErrorState>> clearableErrorStatesMap;

		GameServiceTransportProxy() {
			reauthenticationTriggerErrors.add("missingAuthenticationCookie");
			reauthenticationTriggerErrors.add("invalidAuthenticationCookie");
			reauthenticationTriggerErrors.add("expiredAuthenticationCookie");
			reauthenticationTriggerErrors.add("wrongStationInAuthenticationCookie");
			authenticatingRequests = new HashSet<Class<? extends PrideviaAlphaApiRequest<?>>>();
			authenticatingRequests.add(AuthenticateUserRequest.class);
			authenticatingRequests.add(AuthenticateUserByFacebookRequest.class);

			errorNameStateMap = new HashMap<String, ErrorState>();
			errorNameStateMap.put("bannedAuthenticationCookie", ErrorState.BANNED_USER);
			errorNameStateMap.put("unconfirmedUserInAuthenticationCookie", ErrorState.UNCONFIRMED_USER);
			errorNameStateMap.put("unconfirmedUser", ErrorState.UNCONFIRMED_USER);
			errorNameStateMap.put("bannedUser", ErrorState.BANNED_USER);
			errorNameStateMap.put("serviceFull", ErrorState.SERVICE_FULL);
			errorNameStateMap.put("unsupportedClient", ErrorState.UNSUPPORTED_CLIENT);
			errorNameStateMap.put("downForMaintenance", ErrorState.DOWN_FOR_MAINTENANCE);
			errorNameStateMap.put("userNotAuthorizedOnClient", ErrorState.USER_NOT_AUTHORIZED_ON_CLIENT);

			// A success from one of these requests clears every current error state; success of
			// any other request clears none.
			clearableErrorStatesMap = new HashMap<Class<? extends PrideviaAlphaApiRequest<?>>, Set<ErrorState>>();
			Set<ErrorState> allErrorStates = EnumSet.allOf(ErrorState.class);
			clearableErrorStatesMap.put(GetStationsRequest.class, allErrorStates);
			clearableErrorStatesMap.put(GetOnAirTrackRequest.class, allErrorStates);
			clearableErrorStatesMap.put(GetCandidateTracksRequest.class, allErrorStates);
			clearableErrorStatesMap.put(GetOnDeckTracksRequest.class, allErrorStates);
			clearableErrorStatesMap.put(AuthenticateUserRequest.class, allErrorStates);
			clearableErrorStatesMap.put(AuthenticateUserByFacebookRequest.class, allErrorStates);
		}

		/**
		 * Matches the exact runtime class, so a subclass of a login request does not count as one.
		 */
		private boolean authenticatingRequest(PrideviaApiRequest<?> request) {
			return authenticatingRequests.contains(request.getClass());
		}

		/**
		 * Get the ErrorState corresponding to service error message
		 */
		ErrorState getErrorStateByServiceError(String errorName) {
			return errorName != null ? errorNameStateMap.get(errorName) : null;
		}

		/**
		 * get ErrorStates that can be auto cleared on successful result for request class
		 */
		Set<ErrorState> getClearableErrorStates(PrideviaAlphaApiRequest<?> request) {
			Set<ErrorState> result = clearableErrorStatesMap.get(request.getClass());
			if (result == null) {
				result = Collections.emptySet();
			}
			return result;
		}

		/**
		 * Returns the current errors that this request's success may clear; with errors
		 * {NO_NETWORK, BANNED_USER}, a GetStationsRequest gives both and any request not in the
		 * map gives an empty set.
		 */
		Set<ErrorState> getClearedErrorStates(PrideviaAlphaApiRequest<?> request) {
			Set<ErrorState> errors = getCurrentErrorState();
			Set<ErrorState> result;
			if (errors.size() != 0) {
				Set<ErrorState> clearableErrorStates = getClearableErrorStates(request);
				result = EnumSet.noneOf(ErrorState.class);
				for (ErrorState err : errors) {
					if (clearableErrorStates.contains(err)) {
						result.add(err);
					}
				}
			} else {
				result = Collections.emptySet();
			}
			return result;
		}

		/**
		 * Builds credentials from the login request's own fields: a Facebook token and uid, or a
		 * user name and password. It returns null for any request that is not a login.
		 */
		private PrideviaUserCredentials getUserCredentials(PrideviaApiRequest<?> request) {
			PrideviaUserCredentials result = null;
			if (authenticatingRequest(request)) {
				if (request instanceof AuthenticateUserByFacebookRequest) {
					AuthenticateUserByFacebookRequest r = (AuthenticateUserByFacebookRequest) request;
					result = (new PrideviaUserCredentials.Builder()).setLoginType(PrideviaUserCredentials.LoginType.FACEBOOK).setFacebookAccessToken(r.facebookAccessToken).setFacebookUid(r.facebookUid).build();
				} else if (request instanceof AuthenticateUserRequest) {
					AuthenticateUserRequest r = (AuthenticateUserRequest) request;
					result = (new PrideviaUserCredentials.Builder()).setLoginType(PrideviaUserCredentials.LoginType.PRIDEVIA).setUserNameEmailOrIdentity(r.userNameEmailOrIdentity).setPassword(r.password).build();
				}
			}
			return result;
		}

		/**
		 * On success, stores credentials and sets the push alias and user properties after a
		 * login, then clears the clearable errors; on failure, maps the server's error name to an
		 * ErrorState.
		 */
		private void handleAlphaApiResponse(PrideviaAlphaApiRequest<?> request, PrideviaAlphaApiResponse response) {
			if (response.result) {
				Log.i(TAG, String.format("request %s uri %s succeded ", response.action, response.serviceUri));

				if (response instanceof SetCurrentStationRequest.Response) {
					Log.i(TAG, "setCurrentStation response received");
				}

				// Only login requests reach this block, so getUserCredentials returns non-null and
				// the loginType read below is set.
				if (response.result && authenticatingRequest(request)) {
					PrideviaUserCredentials credentials = getUserCredentials(request);
					setCurrentUserCredentials(credentials);
					Log.i(TAG, "successfull authentication type " + credentials.loginType);
					if (response instanceof AbstractUserAuthenticationResponse) {
						AbstractUserAuthenticationResponse r = (AbstractUserAuthenticationResponse) response;
						Log.i(TAG, "setting push alias to " + r.identity + "_android");
						// The alias is the user identity with "_android" appended.
						PushManager.shared().setAlias(r.identity + "_android");
						setUserProperties(r);
					}
				}
				Set<ErrorState> clearedErrorStates = getClearedErrorStates(request);
				for (ErrorState err : clearedErrorStates) {
					clearErrorState(err);
				}
			} else {
				// The error name is read from the "error" key of reasonMap; a missing key gives
				// null and no state is set.
				ErrorState errorState = getErrorStateByServiceError(response.reasonMap.get("error"));
				if (errorState != null) {
					setErrorState(errorState);
				}
				Log.i(TAG, String.format("request %s uri %s failed because %s", response.action, response.serviceUri, response.reasonMap.toString()));
			}
		}

		private boolean responseFailed(PrideviaAlphaApiResponse response) {
			return (!response.result);
		}

		/**
		 * True only when the failure names one of the cookie errors; a failure without an error
		 * name never triggers reauthentication.
		 */
		private boolean shouldReauthenticate(PrideviaAlphaApiResponse response) {
			String errorStr = response.reasonMap.get("error");
			boolean result = false;
			if (errorStr != null) {
				result = reauthenticationTriggerErrors.contains(errorStr);
			}
			Log.v(TAG, "should reauthenticate on error? " + errorStr + " " + result);
			return (result);
		}

		/**
		 * Replays the stored login through the raw transport, so a failed reauthentication does
		 * not recurse. It sets REAUTHENTICATION_FAILED when the server rejects it, and
		 * NO_USER_CREDENTIALS when there is nothing to replay.
		 */
		private boolean reauthenticate() throws Exception {
			if (currentUserCredentials != null) {
				PrideviaAlphaApiRequest<? extends PrideviaAlphaApiResponse> reauthenticationRequest = null;
				switch (currentUserCredentials.loginType) {
					case PRIDEVIA:
						reauthenticationRequest = new AuthenticateUserRequest(currentUserCredentials.userNameEmailOrIdentity, currentUserCredentials.password);
						Log.i(TAG, "reauthenticating using pridevia credentials");
						break;
					case FACEBOOK:
						reauthenticationRequest = new AuthenticateUserByFacebookRequest(currentUserCredentials.facebookUid, currentUserCredentials.facebookAccessToken, true);
						Log.i(TAG, "reauthenticating using facebook credentials");
						break;
				}
				if (reauthenticationRequest != null) {
					PrideviaAlphaApiResponse reauthenticationResponse = transport.doServiceCall(reauthenticationRequest);
					if (!reauthenticationResponse.result) {
						setErrorState(ErrorState.REAUTHENTICATION_FAILED);
					}
					return (reauthenticationResponse.result);
				}
			}
			setErrorState(ErrorState.NO_USER_CREDENTIALS);
			return (false);
		}

		/**
		 * Makes at most one retry: if the call fails with a cookie error and reauthentication
		 * succeeds, it waits 1000 ms and sends the same request again. A second cookie failure is
		 * returned as is, because retryCount then reaches 1.
		 */
		private <T extends PrideviaApiResponse> T doAlphaServiceCallHandleReauth(PrideviaApiRequest<T> request) throws Exception {
			final int maxRetries = 1;
			final long retryDelay = 1000L;
			T response = (transport.doServiceCall(request));
			int retryCount = 0;
			// The casts hold because only Alpha API requests reach this method, from
			// doServiceCall.
			while (responseFailed((PrideviaAlphaApiResponse) response) && shouldReauthenticate((PrideviaAlphaApiResponse) response) && retryCount < maxRetries) {
				Log.i(TAG, "attempting to reauthenticate.  current retry count " + retryCount + " max retries " + maxRetries);
				boolean reauthenticationSuccess = reauthenticate();
				if (!reauthenticationSuccess) {
					Log.i(TAG, "reauthentication failed. aborting");
					break;
				}
				Log.i(TAG, "reauthentication attempt succesful. retrying call after " + retryDelay + "ms");
				Thread.sleep(retryDelay);
				response = (transport.doServiceCall(request));
				retryCount++;
			}
			return (response);
		}

		/**
		 * Error-state handling sees only the final response, after any retry, so a failure later
		 * recovered by reauthentication sets no error state.
		 */
		private <T extends PrideviaApiResponse> T doAlphaServiceCall(PrideviaApiRequest<T> request) throws Exception {
			T response = doAlphaServiceCallHandleReauth(request);
			handleAlphaApiResponse((PrideviaAlphaApiRequest<?>) request, (PrideviaAlphaApiResponse) response);
			return (response);
		}

		/**
		 * Sends Alpha API requests through the reauthentication path; other request types go to
		 * the raw transport with no error handling.
		 */
		@Override
		public <T extends PrideviaApiResponse> T doServiceCall(PrideviaApiRequest<T> request) throws Exception {
			if (request instanceof PrideviaAlphaApiRequest<?>) {
				return (doAlphaServiceCall(request));
			} else {
				return (transport.doServiceCall(request));
			}
		}

		/**
		 * Does nothing: the proxy owns no connection, and the raw transport is closed by the
		 * service in onDestroy.
		 */
		@Override
		public void close() {
		}

		@Override
		public void resetPersistentState() {
		}
	}
}
