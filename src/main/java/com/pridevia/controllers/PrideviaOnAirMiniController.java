/*
 * Runs a smaller version of the on-air display, sharing the base controller's behavior and
 * supplying compact rock and suck button images, a smaller album image and its own banner file.
 * Album art stays hidden until it either loads or falls back to a placeholder.
 */
package com.pridevia.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pridevia.android.core.PrideviaAPIRequestInterface;
import com.pridevia.android.core.PrideviaStationActivityCallback;
import com.pridevia.android.core.api.Track;
import com.pridevia.radio.R;
import com.pridevia.utils.PrideviaImageLoader;

public class PrideviaOnAirMiniController extends AbstractPrideviaOnAirController {
    private final static String TAG = PrideviaOnAirMiniController.class.getSimpleName();

    /**
     * Each instance owns its own image loader, created from the context passed to the constructor.
     */
    private final PrideviaImageLoader reloader;

    public PrideviaOnAirMiniController(Context context, PrideviaAPIRequestInterface gameService, PrideviaStationActivityCallback activityCallback, View headerView) {
        super(context, gameService, activityCallback, headerView);
        reloader = new PrideviaImageLoader(context);
    }

    protected Drawable getRocksButtonDrawable() {
        return getContext().getResources().getDrawable(R.drawable.mini_rocks_button);
    }

    protected Drawable getSucksButtonDrawable() {
        return getContext().getResources().getDrawable(R.drawable.mini_sucks_button);
    }

    /**
     * The hit and miss buttons reuse the mini rocks and sucks images rather than having images of
     * their own.
     */
    protected Drawable getHitButtonDrawable() {
        return getContext().getResources().getDrawable(R.drawable.mini_rocks_button);
    }

    protected Drawable getMissButtonDrawable() {
        return getContext().getResources().getDrawable(R.drawable.mini_sucks_button);
    }

    /**
     * Hiding the view first means the old art is never shown while the new art loads. Success or
     * error makes it visible again, with error showing the small green placeholder; a cancelled
     * load leaves the view hidden.
     */
    protected void setAlbumImage(Track track) {
        // Set the track image with the new url
        albumImage.setVisibility(View.INVISIBLE);
        final String path = getAlbumImagePath(track.imageSizeFourUrl);
        reloader.load(new PrideviaImageLoader.Request(albumImage, path) {
            public void onSuccess() {
                albumImage.setVisibility(View.VISIBLE);
            }

            public void onError() {
                albumImage.setImageResource(R.drawable.placeholder_green_100);
                albumImage.setVisibility(View.VISIBLE);
            }

            public void onCancelled() {

            }
        });
    }

    @Override
    protected String getFeaturedTrackBannerPath() {
        return "Vote_strip_android.png";
    }

}
