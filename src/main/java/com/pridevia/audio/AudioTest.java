/*
 * Manual test activity with two View handlers that each toggle a stream on and off. One goes
 * through SimplePrideviaPlayer on the native engine, and the other goes through the platform
 * MediaPlayer. A repeating handler task shows whether the first player exists and how full its
 * buffer is.
 */
package com.pridevia.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pridevia.radio.R;

import java.net.URI;

public class AudioTest extends Activity {
    protected MediaPlayer mediaPlayer;
    protected SimplePrideviaPlayer player;

    Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_test_layout);
        
        
        final TextView v = (TextView) findViewById(R.id.bufferlabel);
        uiHandler = new Handler();
        // This task reposts itself every 1000 ms, refreshing the buffer label until onDestroy
        // removes it.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(player==null) {
                    v.setText("player stopped");
                } else {
                    v.setText("player running, "
                            + "buffer filled: "+player.getCurrentBufferFillPercent()+" %");
                }
                uiHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // A null token matches every pending callback and message on this handler, which ends the
        // self-reposting refresh task.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void testAudio(View view) {
        // Engine.init ignores repeated calls, so calling it on each toggle only initializes once.
        Engine.init();
        try {
            if(player==null) {
                player = SimplePrideviaPlayer.getPlayerForURI(new URI("http://radio-stream.example/stream/station_31"), uiHandler, null);
                player.play();    
            } else {
                // The second call stops playback and clears the field, which also makes the label
                // show player stopped.
                player.stop();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    public void testMediaPlayer(View view) {
        try {
            if(mediaPlayer == null) {    
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Starting only in onPrepared lets prepareAsync fetch the stream without
                    // blocking the UI thread.
                    @Override public void onPrepared(MediaPlayer mp) { mp.start(); }
                });
                mediaPlayer.setDataSource("http://radio-stream.example/stream/station_31");
                mediaPlayer.prepareAsync();
            } else {
                mediaPlayer.stop();
                // release frees the native player, and because the field is reset to null a later
                // tap builds a new one.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
            
    }
}
