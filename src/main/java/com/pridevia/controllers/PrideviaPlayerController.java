package com.pridevia.controllers;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.AudioPlaybackServiceListener;
import com.pridevia.audio.SimplePrideviaPlayer;
import com.pridevia.radio.R;

/**
 * Keeps the play button's look in step with the AudioPlaybackService state. Service callbacks are
 * posted to the handler before they touch any view.
 */
public class PrideviaPlayerController extends PrideviaAbstractController implements AudioPlaybackServiceListener {

    /**
     * Created without a Looper, so it binds to the thread that constructs the controller. Every
     * service callback is posted here, so view changes run on that thread.
     */
    private final Handler handler = new Handler();

    private final View rootView;

    private final Button playButton;
    private final TextView playerText;
    private final View playButtonSpinner;

    private int bufferingPercentage;
    private SimplePrideviaPlayer.PlayerState playerState;
    /**
     * Set when the user asks to stop. The stop-off look then wins over whatever state the service
     * reports, until a start, stop or error callback clears it.
     */
    private boolean isStopping;
    /**
     * A click sets this to true and a long click sets it to false. It only picks the play drawable
     * shown while idle, ended or in error with a station chosen.
     */
    private boolean isAutoStart;

    public PrideviaPlayerController(Context context, View rootView) {
        super(context);

        this.rootView = rootView;

        playButton = (Button) rootView.findViewById(R.id.playButton);
        playerText = (TextView) rootView.findViewById(R.id.playButtonProgressText);
        playButtonSpinner = rootView.findViewById(R.id.playButtonProgressBar);

        bufferingPercentage = 0;
        isStopping = false;
        isAutoStart = true;

        playButton.setOnClickListener(playerClickListener);
        playButton.setOnLongClickListener(playerLongClickListener);

        // updateButtonView reads the service state, so it only runs once a service exists.
        // Otherwise playerState is first set when the service connects.
        if (getAudioService() != null) {
            updateButtonView();
        }
    }

    public boolean isAutoStart() {
        return isAutoStart;
    }

    //region Playback control

    /**
     * A click simulates pressing the StartPlay button even though the true underlying state of the player
     * may not match the visual state of the play button. It behaves this way to leave the button in an
     * intuitive state for the user.
     */
    private final View.OnClickListener playerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Switches on the state cached by the last updateButtonView, which is what the button
            // shows, not a fresh read from the service. There is none before the service connects.
            if (playerState == null) {
                return;
            }
            switch(playerState) {
            case IDLE:
            case ERROR:
            case END:
                isStopping = false;
                getAudioService().playStationStream(PrideviaUserProperties.getInstance().getCurrentStationIdentity(),
                        PrideviaUserProperties.getInstance().getCurrentStationName());
                break;
            case PREPARING:
            case PLAYING:
                // Shows the stop look at once, before the service confirms the stop through
                // onStreamStop or onStreamError.
                isStopping = true;
                getAudioService().stop();
                break;
            }

            isAutoStart = true;
            updateButtonView();
        }
    };

    private final View.OnLongClickListener playerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // A long click can only stop playback, never start it. It also clears isAutoStart, so
            // the idle button then shows play_off.
            if (playerState == null) {
                return true;
            }
            switch(playerState) {
            case IDLE:
            case ERROR:
            case END:
                break;
            case PREPARING:
            case PLAYING:
                isStopping = true;
                getAudioService().stop();
                break;
            }

            isAutoStart = false;
            updateButtonView();
            return true;
        }
    };

    public void onTuneStation() {
        updateButtonView();
    }

    /**
     * A update simulates the true underlying state of the player. The true state is represented by
     * each transition scenario and since those states are arbitrated by the AudioService,
     * this UI always represents the state of the player as accurately as possible.
     */
    private void updateButtonView() {
        // Re-enabled on every update; only the no-station branch disables it again.
        playButton.setEnabled(true);
        playerState = getAudioService().getState();

        if(isStopping) {
            // if the user has explicitly made a request to stop, do so
            playButton.setBackgroundResource(R.drawable.title_bar_button_stop_off);
            playButtonSpinner.setVisibility(View.GONE);
            playerText.setVisibility(View.GONE);
        }
        else {
            // otherwise, decide the UI of the button based on the current state of the player
            switch (playerState) {
                case PREPARING:
                    // Background 0 clears the drawable so the spinner and percent text show alone,
                    // e.g. a last buffer event of 42 reads "42%".
                    playButton.setBackgroundResource(0);
                    playerText.setText(bufferingPercentage + "%");
                    playButtonSpinner.setVisibility(View.VISIBLE);
                    playerText.setVisibility(View.VISIBLE);
                    break;

                case PLAYING:
                    playButton.setBackgroundResource(R.drawable.title_bar_button_stop_style);
                    playButtonSpinner.setVisibility(View.GONE);
                    playerText.setVisibility(View.GONE);
                    break;

                case END:
                case IDLE:
                case ERROR:
                    // With no current station there is nothing to play, so the button is disabled.
                    if (PrideviaUserProperties.getInstance().hasCurrentStation()) {
                        if (isAutoStart) {
                            playButton.setBackgroundResource(R.drawable.title_bar_button_play_style);
                        } else {
                            playButton.setBackgroundResource(R.drawable.title_bar_button_play_off);
                        }
                    } else {
                        playButton.setBackgroundResource(R.drawable.title_bar_button_play_off);
                        playButton.setEnabled(false);
                    }
                    playButtonSpinner.setVisibility(View.GONE);
                    playerText.setVisibility(View.GONE);
                    break;
            }
        }
    }

    //endregion

    //region AudioPlaybackService interface

    @Override
    public void onStreamStart(String station) {
        // Callbacks may arrive off the handler's thread, so the flag and view work are posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                isStopping = false;
                updateButtonView();
            }
        });
    }

    @Override
    public void onStreamStop(String station) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                isStopping = false;
                updateButtonView();
            }
        });
    }

    @Override
    public void onStreamMute(String guid) {}

    @Override
    public void onStreamUnmute(String guid) {}


    @Override
    public void onStreamBuffer(String station, final int percent, boolean complete) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The complete flag is ignored. The percent shown stays at the last reported value
                // until the next buffer event.
                bufferingPercentage = percent;
                updateButtonView();
            }
        });
    }

    @Override
    public void onStreamError(String station) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                isStopping = false;
                updateButtonView();
            }
        });
    }

    @Override
    public void onAudioPlaybackServiceConnected(AudioPlaybackService service) {
        super.onAudioPlaybackServiceConnected(service);

        // ensure that this class receives callbacks from the AudioPlaybackService to keep
        // the UI and player state synchronized.
        service.addListener(this);

        updateButtonView();
    }

    //endregion

    @Override
    public void close() {
        // Null when no service ever connected, in which case there is no listener to remove.
        AudioPlaybackService ps = getAudioService();

        // remove the AudioPlaybackService listener
        if(ps != null) {
            ps.removeListener(this);
        }

        // call super
        super.close();
    }
}
