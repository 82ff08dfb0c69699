/*
 * Runs the full-size on-air panel for the current track. At construction it sizes the album art,
 * the rocketer photo and their reflections from the screen size, and it wires the favorites,
 * panel-tap and photo long-press handlers. reflectBitmap builds the faded mirror images shown
 * under the album art, the rocks and sucks overlays and the rocketer photo. update stores the
 * server's duration and remaining seconds. A once-a-second loop on the UI thread handler, started
 * by onReadyAndVisible and stopped by onNoLongerVisible, turns those two counters into the
 * progress bar and the elapsed and remaining labels. onTrackChanged and clearView set or reset the
 * per-track views.
 */
package com.pridevia.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaAPIRequestInterface;
import com.pridevia.android.core.PrideviaStationActivityCallback;
import com.pridevia.android.core.api.AddTrackFavoriteRequest;
import com.pridevia.android.core.api.CancelableRequest;
import com.pridevia.android.core.api.RemoveTrackFavoriteRequest;
import com.pridevia.android.core.api.Track;
import com.pridevia.radio.R;
import com.pridevia.utils.DisplayUtils;
import com.pridevia.utils.PrideviaImageLoader;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PrideviaOnAirController extends AbstractPrideviaOnAirController {
    protected static final String TAG = PrideviaOnAirController.class.getSimpleName();

    private final View rootView;

    private final ImageView albumImageReflection;
    private final ImageView albumImageReflectionOverlay;
    private final TextView userDisplayNameLabel;
    private final ImageView userProfileImage;
    private final ImageView userProfileImageReflection;

    /**
     * Gates the progress loop: while false, the loop neither updates the views nor reposts itself.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(true);

    /**
     * Set by update when fresh server timing arrives, so the next loop tick shows that value as
     * given instead of first taking a second off it; each tick that has time left clears the flag
     * again.
     */
    private final AtomicBoolean isSongProgressUpdated = new AtomicBoolean(false);

    private final ViewGroup progressContainer;
    private final TextView songTimePlayed;
    private final TextView songPlayDuration;
    private final ProgressBar progressBar;
    private final CompoundButton addToFavoritesButton;

    /**
     * Seconds left and total seconds of the current track; update writes them and the UI-thread
     * loop reads them, and zero remaining means the loop leaves the views alone.
     */
    private final AtomicInteger onAirTimeRemaining = new AtomicInteger(0);
    private final AtomicInteger onAirDuration = new AtomicInteger(0);

    private static final int RELOAD_ALBUM_ART_INTERVAL = 5000;

    /**
     * Fraction of an image's height that is mirrored below it, shared by the album, overlay and
     * rocketer reflections.
     */
    private static final float REFLECTED_ALBUM_ART_HEIGHT_RATIO = .33f;
    /**
     * Favorite add/remove requests that have been started; each favorites click cancels every one
     * of them before it starts a new one.
     */
    private final Set<CancelableRequest> pendingRequests = new HashSet<CancelableRequest>();

    /**
     * Loads album art and rocketer photos asynchronously; onNoLongerVisible clears it.
     */
    private final PrideviaImageLoader reloader;

    /**
     * The deprecation suppression covers the single-argument Resources.getDrawable used for the
     * progress drawable below.
     */
    @SuppressWarnings("deprecation")
    public PrideviaOnAirController(Context context, PrideviaAPIRequestInterface gameService, final PrideviaStationActivityCallback activityCallback, View rootView) {
        super(context, gameService, activityCallback, rootView);

        this.rootView = rootView;

        reloader = new PrideviaImageLoader(context);

        albumImageReflection = (ImageView) rootView.findViewById(R.id.onAirAlbumArtReflection);
        albumImageReflectionOverlay = (ImageView) rootView.findViewById(R.id.onAirAlbumArtReflectionOverlay);

        userDisplayNameLabel = (TextView) rootView.findViewById(R.id.onAirUserDisplayName);
        userProfileImage = (ImageView) rootView.findViewById(R.id.onAirUserProfileImage);
        userProfileImageReflection = (ImageView) rootView.findViewById(R.id.onAirUserProfileImageReflection);

        progressBar = (ProgressBar) rootView.findViewById(R.id.songProgressBar);

        songPlayDuration = (TextView) rootView.findViewById(R.id.songLength);
        songTimePlayed = (TextView) rootView.findViewById(R.id.songProgressLabel);

        progressContainer = (ViewGroup) rootView.findViewById(R.id.songProgressContainer);

        addToFavoritesButton = (CompoundButton) rootView.findViewById(R.id.onAirFavoritesButton);

        // Must run after the super constructor, because it resizes the inherited album image view
        // as well as the views looked up above.
        viewMagic();

        addToFavoritesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Log.v(TAG, "favorites onClickListener");
                // Cancelling first keeps only the newest add or remove in flight, so rapid
                // toggling cannot let an older request land after a newer one.
                for (final CancelableRequest pendingRequest : pendingRequests) {
                    pendingRequest.cancel();
                }
                // By the time the click listener runs, the button's checked state has already
                // flipped, so checked means the user just asked to add the favorite. Because
                // onTrackChanged sets the state with setChecked and not by a click, it never sends
                // a request.
                if (addToFavoritesButton.isChecked()) {
                    AddTrackFavoriteRequest request = new AddTrackFavoriteRequest(getOnAirTrack().identity);
                    pendingRequests.add(request);
                    getGameService().startRequest(request);
                } else {
                    RemoveTrackFavoriteRequest request = new RemoveTrackFavoriteRequest(getOnAirTrack().identity);
                    pendingRequests.add(request);
                    getGameService().startRequest(request);
                }
            }
        });

        // A horizontal ClipDrawable anchored left shows only as much of the green bar as the
        // progress bar's level allows, so the bar grows from the left as progress rises.
        final ClipDrawable progress = new ClipDrawable(context.getResources().getDrawable(R.drawable.on_air_progress_bar_green), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(progress);

        // A tap anywhere on the panel toggles the progress labels, but only for tracks whose media
        // type is "track"; for other media, or with no track, the tap does nothing.
        rootView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Track onAir = getOnAirTrack();
                if (onAir != null && onAir.mediaType.equals("track")) {
                    if (progressContainer.getVisibility() == View.INVISIBLE && onAir.mediaType.equals("track")) {
                        progressContainer.setVisibility(View.VISIBLE);
                    } else {
                        progressContainer.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        userProfileImage.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The long-press opens a view intent whose URI ends with the rocketer identity,
                // and it passes the display name as an extra for the receiving screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://favorites/" + getOnAirTrack().onAirRocketerIdentity));
                intent.putExtra("userDisplayName", getOnAirTrack().onAirRocketerDisplayName);
                getContext().startActivity(intent);
                return true;
            }
        });

    }

    /**
     * Sizes views from the display metrics. With a screen 1920 px high the album art gets 977 px
     * including its reflection, the art is 732 px square and its reflection 244 px high. With a
     * screen 1080 px wide the rocketer photo is 216 px square and its reflection 72 px high. The
     * reflections are a third of their image's height, in line with
     * REFLECTED_ALBUM_ART_HEIGHT_RATIO.
     */
    private void viewMagic() {
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        final int albumArtHeightPlusReflection = (int) (metrics.heightPixels * .509);
        final int albumArtHeight = (int) (albumArtHeightPlusReflection * .75);
        final int albumArtWidth = albumArtHeight;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(albumImage.getLayoutParams());
        params.height = albumArtHeight;
        params.width = albumArtWidth;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        albumImage.setLayoutParams(params);

        RelativeLayout.LayoutParams reflectionParams = new RelativeLayout.LayoutParams(albumImageReflection.getLayoutParams());
        reflectionParams.height = albumArtHeight / 3;
        reflectionParams.width = albumArtWidth;
        reflectionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        reflectionParams.addRule(RelativeLayout.BELOW, albumImage.getId());
        albumImageReflection.setLayoutParams(reflectionParams);

        final int rocketedUserImageHeight = (int) (metrics.widthPixels * .2);
        final int rocketedUserImageWidth = rocketedUserImageHeight;

        final RelativeLayout.LayoutParams profileImageParams = new RelativeLayout.LayoutParams(userProfileImage.getLayoutParams());
        profileImageParams.height = rocketedUserImageHeight;
        profileImageParams.width = rocketedUserImageWidth;
        // The photo is right-aligned with the rockmeter and sits directly above its own
        // reflection, which in turn sits above the rockmeter with a 10 dp margin.
        profileImageParams.addRule(RelativeLayout.ALIGN_RIGHT, rootView.findViewById(R.id.rockmeter).getId());
        profileImageParams.addRule(RelativeLayout.ABOVE, userProfileImageReflection.getId());

        userProfileImage.setLayoutParams(profileImageParams);

        RelativeLayout.LayoutParams userReflectionParams = new RelativeLayout.LayoutParams(userProfileImageReflection.getLayoutParams());
        userReflectionParams.height = rocketedUserImageHeight / 3;
        userReflectionParams.width = rocketedUserImageWidth;
        userReflectionParams.bottomMargin = (int) DisplayUtils.getPixelsFromDips(getContext(), 10);
        userReflectionParams.addRule(RelativeLayout.ALIGN_RIGHT, rootView.findViewById(R.id.rockmeter).getId());
        userReflectionParams.addRule(RelativeLayout.ABOVE, rootView.findViewById(R.id.rockmeter).getId());
        userProfileImageReflection.setLayoutParams(userReflectionParams);
    }

    /**
     * Returns a new bitmap holding the bottom part of the image flipped upside down, faded from
     * half opacity at its top edge to fully transparent. The drawable must be a BitmapDrawable or
     * null: null yields null, and any other type fails the cast.
     */
    public static Bitmap reflectBitmap(Drawable baseDrawable, float reflectHeightRatio) {
        final BitmapDrawable baseBitmapDrawable = (BitmapDrawable) baseDrawable;
        if (baseBitmapDrawable == null) {
            return null;
        }
        final Bitmap baseBitmap = baseBitmapDrawable.getBitmap();

        final int width = baseBitmap.getWidth();
        final int height = baseBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // The mirrored strip is the bottom rows of the image. With height 200 and ratio 0.25 it
        // starts at row 150 and is 50 rows high; the -1 vertical scale flips it so the image's
        // bottom edge becomes the strip's top edge.
        final int reflectionStartRow = (int) (height * (1.0f - reflectHeightRatio));
        final int reflectionHeight = (int) (height * reflectHeightRatio);

        Bitmap reflectionBitmap = Bitmap.createBitmap(baseBitmap, 0, reflectionStartRow, width,
                reflectionHeight, matrix, false);

        // Create a new bitmap the size of the mirrored strip to hold the faded reflection
        Bitmap reflectedBitmap = Bitmap.createBitmap(width, reflectionHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(reflectedBitmap);
        // Create a shader that is a linear gradient that covers the reflection

        Paint paint = new Paint();
        LinearGradient shader = new LinearGradient(0, 0, 0, reflectedBitmap.getHeight(), 0x80FFFFFF, 0x00FFFFFF,
                Shader.TileMode.CLAMP);
        // 0x80FFFFFF, this controls the alpha of the beginning, and end of the gradient
        // We set our shader
        paint.setShader(shader);

        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, 0, reflectedBitmap.getWidth(), reflectedBitmap.getHeight(), paint);

        // SRC_IN draws the flipped strip only where the gradient already painted, scaled by the
        // gradient's alpha, so the strip keeps the fade. The shader is removed so that the bitmap
        // pixels, not the gradient, are drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setShader(null);
        canvas.drawBitmap(reflectionBitmap, 0, 0, paint);
        return reflectedBitmap;
    }

    @Override
    public void update(final Track track, final long timeOfRequest) {
        super.update(track, timeOfRequest);
        // record the play duration
        if (track.onAirRemainingSeconds > 0 && track.playDuration != 0) {
            onAirDuration.set(track.playDuration);
            onAirTimeRemaining.set(track.onAirRemainingSeconds);
            isSongProgressUpdated.set(true);
        }
    }

    /**
     * For FULL_ROCKS_SUCKS_IMAGE_TIME the normal album reflection is hidden and replaced by a
     * reflection of the full-rocks image; the delayed task then clears the overlay and shows the
     * normal reflection again.
     */
    protected void showFullRocks() {
        super.showFullRocks();
        albumImageReflection.setVisibility(View.INVISIBLE);

        if (getOnAirTrack() != null) {
            albumImageReflectionOverlay.setImageBitmap(reflectBitmap(getFullRocksDrawable(), REFLECTED_ALBUM_ART_HEIGHT_RATIO));
            getActivityCallback().getUiThreadHandler().postDelayed(new Runnable() {
                public void run() {
                    albumImageReflectionOverlay.setImageDrawable(null);
                    albumImageReflection.setVisibility(View.VISIBLE);
                }
            }, FULL_ROCKS_SUCKS_IMAGE_TIME);
        }
    }

    /**
     * Works like showFullRocks, but the temporary reflection mirrors the drawable currently in
     * albumOverlay.
     */
    protected void showFullSucks() {
        super.showFullSucks();
        albumImageReflection.setVisibility(View.INVISIBLE);

        if (getOnAirTrack() != null) {
            albumImageReflectionOverlay.setImageBitmap(reflectBitmap(albumOverlay.getDrawable(), REFLECTED_ALBUM_ART_HEIGHT_RATIO));
            getActivityCallback().getUiThreadHandler().postDelayed(new Runnable() {
                public void run() {
                    albumImageReflectionOverlay.setImageDrawable(null);
                    albumImageReflection.setVisibility(View.VISIBLE);
                }
            }, FULL_ROCKS_SUCKS_IMAGE_TIME);
        }
    }

    /** The once-a-second progress loop that onReadyAndVisible starts. */
    private Runnable onAirProgressUpdater;

    /**
     * Each call builds a new loop runnable and posts its first run at once; each run reposts
     * itself a second later for as long as isActive stays true.
     */
    public void onReadyAndVisible() {
        super.onReadyAndVisible();
        isActive.set(true);
        onAirProgressUpdater = new Runnable() {
            public void run() {
                if (isActive.get()) {
                    // Example: duration 200 and 76 remaining with no fresh update gives 75
                    // remaining, a progress of 125, "2:05" played and "1:15" left; the remaining
                    // label counts down rather than showing the total length.
                    if (onAirTimeRemaining.get() > 0) {
                        if (!isSongProgressUpdated.get()) {
                            onAirTimeRemaining.decrementAndGet();
                        }
                        progressBar.setProgress(onAirDuration.get() - onAirTimeRemaining.get());
                        int minutesElapsed = (onAirDuration.get() - onAirTimeRemaining.get()) / 60;
                        int secondsElapsed = (onAirDuration.get() - onAirTimeRemaining.get()) % 60;
                        songTimePlayed.setText(minutesElapsed + ":" + String.format("%02d", secondsElapsed));

                        minutesElapsed = onAirTimeRemaining.get() / 60;
                        secondsElapsed = onAirTimeRemaining.get() % 60;
                        songPlayDuration.setText(minutesElapsed + ":" + String.format("%02d", secondsElapsed));
                        isSongProgressUpdated.set(false);
                    }
                    getActivityCallback().getUiThreadHandler().postDelayed(this, 1000);
                }
            }
        };
        getActivityCallback().getUiThreadHandler().post(onAirProgressUpdater);
    }

    /**
     * Stopping needs both steps: the flag halts a run that is already executing, and
     * removeCallbacks drops the one queued for the next second.
     */
    public void onNoLongerVisible() {
        super.onNoLongerVisible();
        Log.v("MNF", "onNoLongerVisible");
        isActive.set(false);
        // The loop's queued run goes too, so a show within the second starts the only loop.
        getActivityCallback().getUiThreadHandler().removeCallbacks(onAirProgressUpdater);
        reloader.clear();
    }

    /**
     * Clears and hides the photo and its reflection first so a previous rocketer's picture never
     * shows while the new one loads. A valid URL loads asynchronously and builds the reflection
     * only on success, once the bitmap exists; on error or cancel both stay hidden. Without a
     * valid URL, "male" picks the male placeholder and any other gender, including null, the
     * female one.
     */
    private void setRocketedUserImage(final Track track) {
        userProfileImage.setImageDrawable(null);
        userProfileImage.setVisibility(View.INVISIBLE);

        userProfileImageReflection.setImageDrawable(null);
        userProfileImageReflection.setVisibility(View.INVISIBLE);

        final String onAirRocketerPath = track.onAirRocketerPhotoSizeFourUrl;

        // Check if the path is valid
        if (onAirRocketerPath != null && URLUtil.isValidUrl(onAirRocketerPath)) {
            reloader.load(new PrideviaImageLoader.Request(userProfileImage, onAirRocketerPath) {
                public void onSuccess() {
                    userProfileImage.setVisibility(View.VISIBLE);
                    userProfileImageReflection.setImageBitmap(reflectBitmap(userProfileImage.getDrawable(), REFLECTED_ALBUM_ART_HEIGHT_RATIO));
                    userProfileImageReflection.setVisibility(View.VISIBLE);
                }

                public void onError() {

                }

                public void onCancelled() {

                }
            });
        } else {
            if (track.onAirRocketerGender != null) {
                userProfileImage.setImageResource(track.onAirRocketerGender.equals("male") ? R.drawable.user_photo_placeholder_male : R.drawable.user_photo_placeholder_female);
            } else {
                userProfileImage.setImageResource(R.drawable.user_photo_placeholder_female);
            }
            userProfileImageReflection.setImageBitmap(reflectBitmap(userProfileImage.getDrawable(), REFLECTED_ALBUM_ART_HEIGHT_RATIO));

            userProfileImage.setVisibility(View.VISIBLE);
            userProfileImageReflection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The album reflection can only be built after the image arrives, so it is made in the
     * callbacks; on error the green placeholder is shown and mirrored instead.
     */
    protected void setAlbumImage(Track track) {
        albumImageReflection.setImageDrawable(null);

        albumImage.setImageDrawable(null);

        final String path = getAlbumImagePath(track.imageSizeSevenUrl);
        reloader.load(new PrideviaImageLoader.Request(albumImage, path) {
            public void onSuccess() {
                albumImageReflection.setImageBitmap(reflectBitmap(albumImage.getDrawable(), REFLECTED_ALBUM_ART_HEIGHT_RATIO));
                albumImageReflection.setVisibility(View.VISIBLE);
            }

            public void onError() {
                albumImage.setImageResource(R.drawable.placeholder_green_200);
                albumImageReflection.setImageBitmap(reflectBitmap(albumImage.getDrawable(), REFLECTED_ALBUM_ART_HEIGHT_RATIO));
            }

            public void onCancelled() {

            }
        });
    }

    private void hideRocketedUser() {
        userDisplayNameLabel.setVisibility(View.INVISIBLE);
        userProfileImage.setVisibility(View.INVISIBLE);
        userProfileImageReflection.setVisibility(View.INVISIBLE);
        View rocketIcon = rootView.findViewById(R.id.onAirRocketIcon);
        rocketIcon.setVisibility(View.INVISIBLE);
    }

    private void showRocketedUser() {
        userDisplayNameLabel.setVisibility(View.VISIBLE);
        userProfileImage.setVisibility(View.VISIBLE);
        userProfileImageReflection.setVisibility(View.VISIBLE);
        View rocketIcon = rootView.findViewById(R.id.onAirRocketIcon);
        rocketIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTrackChanged(final Track track, final long timeOfRequest) {
        Log.v(TAG, "onTrackChanged " + track);
        super.onTrackChanged(track, timeOfRequest);
        // The maximum is the track length in seconds, which matches the elapsed-seconds values the
        // progress loop sets.
        progressBar.setMax(track.playDuration);

        if (track.onAirRocketed) {
            showRocketedUser();
            setRocketedUserImage(track);
        } else {
            hideRocketedUser();
        }

        userDisplayNameLabel.setText(track.onAirRocketerDisplayName);

        // A track that cannot be favorited also hides the progress labels, and the checked state
        // below always mirrors the server's favorited flag.
        if (!track.favoriteable) {
            addToFavoritesButton.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.INVISIBLE);
        } else {
            addToFavoritesButton.setVisibility(View.VISIBLE);
        }

        if (track.favorited) {
            addToFavoritesButton.setChecked(true);
        } else {
            addToFavoritesButton.setChecked(false);
        }
    }

    /**
     * Zeroing the remaining time makes the progress loop skip its view updates until update stores
     * new timing, so the cleared labels and bar stay empty.
     */
    public void clearView() {
        super.clearView();
        onAirTimeRemaining.set(0);
        onAirDuration.set(0);
        songTimePlayed.setText("");
        songPlayDuration.setText("");
        progressBar.setProgress(0);
        hideRocketedUser();
        progressContainer.setVisibility(View.INVISIBLE);
        addToFavoritesButton.setVisibility(View.INVISIBLE);
        albumImageReflection.setImageBitmap(null);
        albumImageReflectionOverlay.setImageBitmap(null);
    }

    @Override
    protected String getFeaturedTrackBannerPath() {
        return "OnAir_strip@2x.png";
    }
}
