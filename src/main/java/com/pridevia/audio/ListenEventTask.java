/*
 * Reports listening time for the station being played as a chain of listen events sent through the
 * game service. While playback is PLAYING, run reposts itself every 10 seconds and sends a start,
 * continue or switch event. Once playback leaves that state, it sends one stop event and stops
 * rescheduling, so postNow must be called to resume. The server's replies feed back into the
 * shared fields, and the next request carries them along.
 */
package com.pridevia.audio;

import android.os.Handler;
import android.util.Log;

import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.ListenEventRequest;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.GameService;

/**
 * Periodically reports listen events for the station currently playing
 */
public class ListenEventTask implements Runnable {

    protected final static String TAG = ListenEventTask.class.getSimpleName();

    private final Handler handler;
    private final AudioPlaybackService audioPlaybackService;
    private final GameService gameService;

    /**
     * lastStationID is set only by a successful start or continue reply. startTimestamp marks the
     * session start, while lastTimestamp and listenEventId come from the latest reply.
     */
    String lastStationID = null;
    String listenEventId = null;
    String lastTimestamp = null;
    String startTimestamp = null;

    public ListenEventTask(GameService gameService, AudioPlaybackService audioPlaybackService, Handler handler) {
        this.audioPlaybackService = audioPlaybackService;
        this.gameService = gameService;
        this.handler = handler;
    }

    public void postNow() {
        // Removing first avoids two interleaved 10-second loops when postNow is called while a run
        // is already queued.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void run() {
        String stationID = audioPlaybackService.getCurrentStationIdentity();
        switch (audioPlaybackService.getState()) {
        case PLAYING:
            if (stationID != null) {
                // Example: with last station A and current station B, this sends a switch. The
                // same station with no session start yet sends a start, and otherwise a continue
                // is sent. Until a start reply succeeds, startTimestamp stays null, so each tick
                // sends a new start.
                if (lastStationID != null && !stationID.equals(lastStationID))
                    sendSwitchEvent(lastStationID, stationID);
                else if (startTimestamp == null)
                    sendStartEvent(stationID);
                else
                    sendContinueEvent(stationID);
            }
            // A null station still keeps the loop alive, so reporting begins once the service has
            // a station.
            handler.postDelayed(this, 10000);
            break;
        default:
            if (lastStationID != null) {
                // The request captures the session values before they are cleared below.
                // listenEventId and lastTimestamp are kept.
                sendStopEvent(lastStationID);
                lastStationID = null;
                startTimestamp = null;
            }
        }
    }

    void sendStartEvent(final String stationID) {
        ListenEventRequest req = new ListenEventRequest(stationID);
        gameService.startRequest(req, new PrideviaTransportCallback<ListenEventRequest, ListenEventRequest.Response>() {
            public void onTransportSuccess(ListenEventRequest request, ListenEventRequest.Response response) {
                Log.v(TAG, "listen start event succeed with result: " + response.result);
                if (response.result) {
                    lastTimestamp = response.timestamp;
                    listenEventId = response.listenEventId;
                    lastStationID = stationID;
                    // Setting it only when null means a start reply never moves an existing
                    // session start, while after a switch the reset value lets the new station's
                    // first reply set it.
                    if (startTimestamp == null)
                        startTimestamp = lastTimestamp;
                } else
                    Log.v(TAG, "listen  event error, reason map: " + response.reasonMap.toString());
            }

            public void onTransportFailure(ListenEventRequest request) {
                Log.v(TAG, "listen start event failure");
            }
        });
    }

    void sendContinueEvent(final String stationID) {
        // The boolean argument is false here and true for the stop and switch requests.
        ListenEventRequest req = new ListenEventRequest(stationID, false, startTimestamp, lastTimestamp, listenEventId);
        gameService.startRequest(req, new PrideviaTransportCallback<ListenEventRequest, ListenEventRequest.Response>() {
            public void onTransportSuccess(ListenEventRequest request, ListenEventRequest.Response response) {
                Log.v(TAG, "listen continue event succeed with result: " + response.result);
                if (response.result) {
                    lastTimestamp = response.timestamp;
                    listenEventId = response.listenEventId;
                    lastStationID = stationID;
                } else
                    Log.v(TAG, "listen  event error, reason map: " + response.reasonMap.toString());
            }

            public void onTransportFailure(ListenEventRequest request) {
                Log.v(TAG, "listen continue event failure");
            }
        });
    }

    void sendStopEvent(String stationID) {
        ListenEventRequest req = new ListenEventRequest(stationID, true, startTimestamp, lastTimestamp, listenEventId);
        gameService.startRequest(req, new PrideviaTransportCallback<ListenEventRequest, ListenEventRequest.Response>() {
            public void onTransportSuccess(ListenEventRequest request, ListenEventRequest.Response response) {
                Log.v(TAG, "listen stop event succeed with result: " + response.result);
                if (response.result) {
                    lastTimestamp = response.timestamp;
                    listenEventId = response.listenEventId;
                } else
                    Log.v(TAG, "listen  event error, reason map: " + response.reasonMap.toString());
            }

            public void onTransportFailure(ListenEventRequest request) {
                Log.v(TAG, "listen stop event failure");
            }
        });
    }

    void sendSwitchEvent(String oldStationID, final String newStationID) {
        // The stop for the old station is built with the old session's values, and the new station
        // starts only after this request succeeds in transport.
        ListenEventRequest req = new ListenEventRequest(oldStationID, true, startTimestamp, lastTimestamp, listenEventId);
        gameService.startRequest(req, new PrideviaTransportCallback<ListenEventRequest, ListenEventRequest.Response>() {
            public void onTransportSuccess(ListenEventRequest request, ListenEventRequest.Response response) {
                Log.v(TAG, "listen stop event succeed with result: " + response.result);
                if (response.result) {
                    lastTimestamp = response.timestamp;
                    listenEventId = response.listenEventId;
                } else
                    Log.v(TAG, "listen  event error, reason map: " + response.reasonMap.toString());
                // the new station's session takes its own start timestamp
                startTimestamp = null;
                sendStartEvent(newStationID);
            }

            // On transport failure nothing is reset. lastStationID still names the old station, so
            // the next tick tries the switch again.
            public void onTransportFailure(ListenEventRequest request) {
                Log.v(TAG, "listen stop event failure");
            }
        });
    }

}
