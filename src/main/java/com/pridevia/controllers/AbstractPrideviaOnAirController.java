/*
 * Drives an on-air track panel: it shows the artist, title and album art, lets the listener vote
 * "rocks" or "sucks", and mirrors the track's popularity on a rockmeter. A vote click first moves
 * the meter locally from the track's sensitivity values, then sends a vote request, then plays a
 * pulse overlay on the album art. Static pending-vote state, shared by every instance and guarded
 * by a mutex for reads and completion, lets update() ignore server popularity that was requested
 * before the latest vote finished. Subclasses supply album art, the featured banner path and may
 * swap drawables.
 */
package com.pridevia.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaAPIRequestInterface;
import com.pridevia.android.core.PrideviaAnimations;
import com.pridevia.android.core.PrideviaStationActivityCallback;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.OnAirTrackChangedListener;
import com.pridevia.android.core.RockmeterView;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.SetMyOnAirVoteRequest;
import com.pridevia.android.core.api.Track;
import com.pridevia.android.core.api.VoteState;
import com.pridevia.android.service.GameService;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

public abstract class AbstractPrideviaOnAirController extends PrideviaAbstractController implements OnAirTrackChangedListener {
	private final TextView artistLabel;
	private final TextView trackLabel;
	protected final ImageView albumImage;
	protected final ImageView albumOverlay;
	private final CompoundButton rocksButton;
	private final CompoundButton sucksButton;
	private final RockmeterView rockmeter;
	private final ImageView featuredTrackImage;
	private final ImageView rockmeterFullRocksIcon;
	private final ImageView rockmeterFullSucksIcon;
	private final PrideviaStationActivityCallback activityCallback;
	private Context context;
	private Track onAirTrack;
	private ImageLoader imageLoader;
	private View rootView;
	private final PrideviaAPIRequestInterface APICallback;

	/**
	 * Milliseconds the full-rocks or full-sucks image stays on the album overlay before it is
	 * cleared.
	 */
	protected final static int FULL_ROCKS_SUCKS_IMAGE_TIME = 3000;

	protected static final String TAG = AbstractPrideviaOnAirController.class.getSimpleName();
	/**
	 * Static, so one pending vote is tracked across all controllers; set when a vote is sent and
	 * cleared only by the callback of that same request object.
	 */
	private static SetMyOnAirVoteRequest onAirVoteRequestInProgress = null;
	/**
	 * Wall-clock time of the last completed vote; -1 before any vote, so every non-negative
	 * request timestamp passes the check until a vote completes.
	 */
	private static long timestampLastOnAirVoteCompleted = -1;

	private static Object timestampMutex = new Object();

	// An update is only trusted if no vote is pending and it was requested after the last vote completed
	public static final boolean isValidUpdateResponse (long requestSendTimestampMs) {
		synchronized (timestampMutex) {
			// Example: a vote completed at 1000 ms; an update requested at 900 ms is rejected,
			// while one requested at 1001 ms is accepted if no other vote is pending.
			return (onAirVoteRequestInProgress == null) && (requestSendTimestampMs > timestampLastOnAirVoteCompleted);
		}
	}

	public AbstractPrideviaOnAirController(Context context, PrideviaAPIRequestInterface APICallback, PrideviaStationActivityCallback activityCallback, View rootView) {
		super (context);
		this.context = context;
		this.imageLoader = ImageLoader.get(context);
		this.rootView = rootView;
		this.APICallback = APICallback;
		// Starts with an empty built track so click handlers and overlays have a track object
		// before the first onTrackChanged.
		onAirTrack = new Track.Builder().build();
		artistLabel = (TextView)rootView.findViewById(R.id.artistName);
		trackLabel = (TextView)rootView.findViewById(R.id.songName);
		albumImage = (ImageView)rootView.findViewById(R.id.albumArt);
		albumOverlay = (ImageView)rootView.findViewById(R.id.albumArtOverlay);
		rocksButton = (CompoundButton)rootView.findViewById(R.id.rocksButton);
		sucksButton = (CompoundButton)rootView.findViewById(R.id.sucksButton);
		rockmeter = (RockmeterView)rootView.findViewById(R.id.rockmeter);
		featuredTrackImage = (ImageView)rootView.findViewById(R.id.featuredTrackLabel);
		rockmeterFullRocksIcon = (ImageView)rootView.findViewById(R.id.fullRocksIcon);
		rockmeterFullSucksIcon = (ImageView)rootView.findViewById(R.id.fullSucksIcon);
		rockmeter.setOnRockValueChangedListener(new RockmeterView.OnRockValueChangedListener() {
			@Override
			public void onRockValueChanged(RockmeterView rockmeter) {
				Log.v(TAG, "rockmeter value changed new value: " + rockmeter.getRockValue());
				final int newRockValue = rockmeter.getRockValue();
				// Only the exact ends of the scale, 100 and -100, show a full icon; any value in
				// between hides both.
				if (newRockValue == 100)
				{
					rockmeterFullRocksIcon.setVisibility(View.VISIBLE);
				}
				else if (newRockValue == -100)
				{
					rockmeterFullSucksIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					rockmeterFullRocksIcon.setVisibility(View.INVISIBLE);
					rockmeterFullSucksIcon.setVisibility(View.INVISIBLE);
				}
			}
		});
		rocksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// button click events happen asynchronously so if we want to get the new state we have to access the state here:
				VoteState newVoteState = getOnAirVoteState();
				// Order matters: the meter is moved from the track's stored vote before the
				// request is sent, and the animation plays only when the button ends up checked,
				// so unchecking clears the vote without an overlay.
				updateRockmeter(newVoteState, onAirTrack);				
				sendVoteRequest();
				
				if(rocksButton.isChecked())
				{
					showRocks();
				}				
			}
		});
		sucksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// button click events happen asynchronously so if we want to get the new state we have to access the state here:
				VoteState newVoteState = getOnAirVoteState();
				updateRockmeter(newVoteState, onAirTrack);
				sendVoteRequest();
				
				if(sucksButton.isChecked())
				{
					showSucks();
				}
			}
		});
		this.activityCallback = activityCallback;
	}
	
	private void showRocks()
	{
		// Featured tracks use hit and miss overlays instead of rocks and sucks; once the pulse
		// ends and the overlay clears, a meter sitting at 100 also gets the full-rocks image.
		playAnimation((onAirTrack.featured ? R.drawable.hit_overlay : R.drawable.rocks_overlay), new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Empty
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Empty
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(rockmeter.getRockValue() == 100 && onAirTrack != null)
					showFullRocks();
			}
		});
	}
	
	private void showSucks()
	{
		playAnimation((onAirTrack.featured ? R.drawable.miss_overlay : R.drawable.sucks_overlay), new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Empty
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Empty
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(rockmeter.getRockValue() == -100 && onAirTrack != null)
					showFullSucks();
			}
		});
	}
	
	/**
	 * Shows the full-rocks image, then clears the overlay on the UI thread handler after
	 * FULL_ROCKS_SUCKS_IMAGE_TIME.
	 */
	protected void showFullRocks()
	{
		albumOverlay.setImageDrawable(getFullRocksDrawable());
		activityCallback.getUiThreadHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				albumOverlay.setImageDrawable(null);
			}
		}, FULL_ROCKS_SUCKS_IMAGE_TIME);
	}
	
	protected void showFullSucks()
	{
		albumOverlay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.full_sucks_1));
		activityCallback.getUiThreadHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				albumOverlay.setImageDrawable(null);
			}
		}, FULL_ROCKS_SUCKS_IMAGE_TIME);
	}

	/**
	 * Derives the vote purely from the button states, checking rocks first: rocks checked gives
	 * UP, else sucks checked gives DOWN, else CLEAR.
	 */
	private final VoteState getOnAirVoteState()
	{
		return rocksButton.isChecked() ? VoteState.UP : (sucksButton.isChecked() ? VoteState.DOWN : VoteState.CLEAR);
	}

	/**
	 * Sets the overlay image, pulses it, and only forwards start and end events to the callback;
	 * repeat events are dropped.
	 */
	protected void playAnimation(int backgroundDrawableResource, final Animation.AnimationListener callback) {

		albumOverlay.setImageResource(backgroundDrawableResource);

		final Animation scaleAnimation = PrideviaAnimations.pulse();
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) {
					callback.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Empty
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// The overlay stays visible one more second after the pulse, and the caller's end
				// callback runs only after the overlay has been cleared, so a full image set there
				// is not wiped.
				activityCallback.getUiThreadHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						albumOverlay.setImageDrawable(null);

						if (callback != null) {
							callback.onAnimationEnd(animation);
						}
					}
				}, 1000);

			}
		});

		albumOverlay.startAnimation(scaleAnimation);
	}

	private final void sendVoteRequest ()
	{
		GameService gs = getGameService();
		// Without a game service or a track identity nothing is sent and the pending-vote state is
		// left untouched.
		if (gs != null && onAirTrack != null && onAirTrack.identity != null) {
			SetMyOnAirVoteRequest request = new SetMyOnAirVoteRequest(
					onAirTrack.identity,
					getOnAirVoteState(),
					PrideviaUserProperties.getInstance().getCurrentStationIdentity());
			onAirVoteRequestInProgress = request;
			gs.startRequest(request, new PrideviaTransportCallback<SetMyOnAirVoteRequest, SetMyOnAirVoteRequest.Response>() {
				@Override
				public void onTransportSuccess(SetMyOnAirVoteRequest r, SetMyOnAirVoteRequest.Response response) {
					synchronized (timestampMutex) {
						// Identity comparison means only the most recently sent request clears the
						// pending state; an older request finishing late leaves the newer one
						// pending. Success and failure are treated the same.
						if (r == onAirVoteRequestInProgress) {
							onAirVoteRequestInProgress = null;
							timestampLastOnAirVoteCompleted = System.currentTimeMillis();
						}
					}
				}
				@Override
				public void onTransportFailure(SetMyOnAirVoteRequest r) {
					synchronized (timestampMutex) {
						if (r == onAirVoteRequestInProgress) {
							onAirVoteRequestInProgress = null;
							timestampLastOnAirVoteCompleted = System.currentTimeMillis();
						}
					}
				}
			});
		}
	}

	/**
	 * Predicts the new meter value from the change between the new vote and the vote stored on the
	 * track, so the meter moves before the server answers.
	 */
	private void updateRockmeter(VoteState newVoteState, Track onAirTrack)
	{
		if (onAirTrack != null && newVoteState != null) {
			// Example: popularity 40, positive sensitivity 10 and a delta of 1 give 50; a delta of
			// 2, a full flip, adds both sensitivities.
			int voteDelta = newVoteState.toVoteValue() - onAirTrack.onAirVote;
			int rockmeterValueUpdate = 0;
			// A delta of 0 or any value outside -2..2 leaves the update at 0, so the meter is not
			// touched.
			switch (voteDelta) {
				case -2:
					rockmeterValueUpdate = -(onAirTrack.onAirPopularitySensitivityForNegativePopularity +
							                 onAirTrack.onAirPopularitySensitivityForPositivePopularity);
					break;
				case -1:
					rockmeterValueUpdate = -onAirTrack.onAirPopularitySensitivityForNegativePopularity;
					break;
				case 1:
					rockmeterValueUpdate = onAirTrack.onAirPopularitySensitivityForPositivePopularity;
					break;
				case 2:
					rockmeterValueUpdate = onAirTrack.onAirPopularitySensitivityForNegativePopularity +
							               onAirTrack.onAirPopularitySensitivityForPositivePopularity;
					break;
			}
			if (rockmeterValueUpdate != 0) {
				int newRockmeterValue = onAirTrack.onAirPopularity + rockmeterValueUpdate;
				rockmeter.setRockValue(newRockmeterValue);
				onAirTrack = new Track.Builder(onAirTrack).setOnAirPopularity(newRockmeterValue).build();
			}
		}
	}

	/**
	 * The track is always stored, but its popularity reaches the meter only when no vote is
	 * pending and the request was sent after the last vote completed, so a stale server value
	 * cannot undo a local vote move.
	 */
	public void update(Track data, long requestSendTimestampMs) {
		onAirTrack = data;
		if (isValidUpdateResponse(requestSendTimestampMs)) {
			rockmeter.setRockValue(data.onAirPopularity);
		} else {
			Log.v(TAG,"suppress rockmeter update");
		}
	}

	@Override
	public void onTrackChanged(Track data, long requestSendTimestampMs) {
		onAirTrack = data;
		setAlbumImage(data);
		// Featured tracks hide the meter and show a banner with hit and miss buttons; normal
		// tracks show the meter, hide the banner and use rocks and sucks buttons.
		if (data.featured) {
			rockmeter.setVisibility(View.INVISIBLE);
			setFeaturedTrackBanner();			
			rocksButton.setBackgroundDrawable(getHitButtonDrawable());
			sucksButton.setBackgroundDrawable(getMissButtonDrawable());
		} else {
			rockmeter.setVisibility(View.VISIBLE);
			featuredTrackImage.setVisibility(View.INVISIBLE);
			rocksButton.setBackgroundDrawable(getRocksButtonDrawable());
			sucksButton.setBackgroundDrawable(getSucksButtonDrawable());
		}

		artistLabel.setText(data.artist);
		trackLabel.setText(data.title);
		// Voting is enabled only when mediaType equals "track"; mediaType must be non-null or
		// these calls throw.
		rocksButton.setEnabled(data.mediaType.equals("track"));
		sucksButton.setEnabled(data.mediaType.equals("track"));		
	}

	protected abstract String getFeaturedTrackBannerPath();
	
	/**
	 * The banner is made visible first and hidden only when the URL is null or invalid or the bind
	 * reports ERROR; with no station identity or game service it stays visible with nothing bound.
	 */
	protected void setFeaturedTrackBanner() {
		GameService gs = getGameService();
		ImageLoader.BindResult result = ImageLoader.BindResult.LOADING;
		featuredTrackImage.setVisibility(View.VISIBLE);
		String stid = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
		if (stid != null && gs != null) {
			String featuredBannerUrl = gs.getStationImageRemoteUrl(stid, getFeaturedTrackBannerPath());
			if (featuredBannerUrl != null && URLUtil.isValidUrl(featuredBannerUrl)) {
				result = imageLoader.bind(featuredTrackImage, featuredBannerUrl, null);
			} else {
				featuredTrackImage.setVisibility(View.INVISIBLE);
			}
		}
		if (result == ImageLoader.BindResult.ERROR) {
			featuredTrackImage.setVisibility(View.INVISIBLE);
		}
	}

	protected abstract void setAlbumImage(Track track);
	
	/**
	 * Falls back to the station's default bumper image when the path is null or not a valid URL
	 * and a game service exists; otherwise the input, even null, is returned unchanged.
	 */
	public final String getAlbumImagePath(String imagePath) {
		if (imagePath == null || !URLUtil.isValidUrl(imagePath)) {
			GameService gs = getGameService();
			if (gs != null)
				imagePath = getGameService().getStationImageRemoteUrl(PrideviaUserProperties.getInstance().getCurrentStationIdentity(), "bumpers/default/defaultBumper7_1.png");
		}
		return imagePath;
	}
	
	protected final Track getOnAirTrack()
	{
		return onAirTrack;
	}
	
	protected final PrideviaStationActivityCallback getActivityCallback()
	{
		return activityCallback;
	}

	protected Drawable getFullRocksDrawable() {
		// A rocketed track gets the bonus full-rocks image instead of the plain one.
		int resource = onAirTrack.onAirRocketed ? R.drawable.full_rocks_bonus_1 : R.drawable.full_rocks_2;
		return getContext().getResources().getDrawable(resource);
	}

	/**
	 * Resets labels, banner, meter, button checks and both images to a blank panel; the stored
	 * track and pending-vote state are left as they are.
	 */
	public void clearView() {
		artistLabel.setText("");
		trackLabel.setText("");
		featuredTrackImage.setVisibility(View.INVISIBLE);
		rockmeter.setRockValue(0);
		rocksButton.setChecked(false);
		sucksButton.setChecked(false);
		albumImage.setImageBitmap(null);
		albumOverlay.setImageBitmap(null);
	}

	
	public final CompoundButton getRocksButton() {
		return rocksButton;
	}
	
	public final CompoundButton getSucksButton() {
		return sucksButton;
	}

	/**
	 * These four drawable getters are overridable so subclasses can restyle the vote buttons;
	 * onTrackChanged picks between the pairs by the featured flag.
	 */
	protected Drawable getRocksButtonDrawable() {
		return getContext().getResources().getDrawable(R.drawable.rocks_button_large);
	}

	protected Drawable getSucksButtonDrawable() {
		return getContext().getResources().getDrawable(R.drawable.sucks_button_large);
	}
	
	protected Drawable getHitButtonDrawable() {
		return getContext().getResources().getDrawable(R.drawable.hit_button);
	}
	
	protected Drawable getMissButtonDrawable() {
		return getContext().getResources().getDrawable(R.drawable.miss_button);
	}

}
