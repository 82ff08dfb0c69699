/*
 * Plays a short clip over the main playback by chaining callbacks. When preparation is done, the
 * service is muted; when the mute finishes, the clip starts. When the clip finishes, the service
 * is unmuted, and when the unmute finishes, the player is reset and the listener is told.
 * isPlaying is true from preparation until the unmute finishes or close is called.
 */
package com.pridevia.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.pridevia.android.service.AudioPlaybackService;

import java.io.IOException;

public class PrideviaUserSignaturePlayer {

    public interface OnCompletionListener {
        public void onCompletion();
    }

    private final MediaPlayer sigPlayer = new MediaPlayer();
    private OnCompletionListener userPlayerCompletionListener;
    private AudioPlaybackService audioPlaybackService;
    private boolean isPlaying;

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // The clip has ended, so main audio is restored before the player is reset in
            // unmuteListener.
            audioPlaybackService.unmute(unmuteListener);
        }
    };

    private final AudioPlaybackService.MuteListener unmuteListener = new AudioPlaybackService.MuteListener() {
        public void onEnd() {
            // reset returns the MediaPlayer to its idle state so the next play can set a new data
            // source.
            sigPlayer.reset();
            isPlaying = false;
            if(userPlayerCompletionListener!=null) {
                userPlayerCompletionListener.onCompletion();
            }
        }
        public void onBegin() { }
    };

    private final AudioPlaybackService.MuteListener muteListener = new AudioPlaybackService.MuteListener() {
        public void onEnd() {
            // close() may have released the player while the mute was fading out.
            if (isPlaying) {
                sigPlayer.start();
            }
        }

        public void onBegin() { }
    };

    public PrideviaUserSignaturePlayer(AudioPlaybackService audioPlaybackService) {
        this.audioPlaybackService = audioPlaybackService;
        sigPlayer.setOnCompletionListener(completionListener);
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        userPlayerCompletionListener = l;
    }

    public void play(Context context, Uri stream) {
        // isPlaying turns true only when preparation ends, so a second call before that reaches
        // setDataSource on a player that is not idle. The resulting IllegalStateException is
        // caught and the call returns.
        if (!isPlaying) {
            try {
                sigPlayer.setDataSource(context, stream);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            } catch (SecurityException e) {
                e.printStackTrace();
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // A new prepared listener is set on each play, replacing the previous one.
            sigPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    isPlaying = true;
                    // The clip waits for the mute to finish, and muteListener.onEnd then starts
                    // it.
                    audioPlaybackService.mute(muteListener);
                }
            });

            try {
                sigPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * sigPlayer is final, so after release this object cannot play again. A clip that is playing,
     * or waiting for the mute, gives the main playback its sound back.
     */
    public void close() {
        if (isPlaying) {
            // An empty listener is enough because after release there is nothing to reset or
            // start.
            audioPlaybackService.unmute(new AudioPlaybackService.MuteListener() {
                public void onEnd() { }
                public void onBegin() { }
            });
        }
        sigPlayer.release();
        isPlaying = false;
    }

}
