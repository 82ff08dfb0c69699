package com.pridevia.tracklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pridevia.android.core.PrideviaActivityExtension;
import com.pridevia.android.service.GameService;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

/**
 * Handles the featured track carousel
 */
public class FeaturedTrackViewHolder {

	/** The {@link ImageLoader} to load the artwork */
	private final ImageLoader imageLoader;

	/** Image widgets */
	private final ImageView albumImage;
	private final ImageView featuredTrackLabel;
	private final CovertImageView background;
	
	/** The root view */
	private final View rootView;
	
	/** We need that to get the game service */
	private final PrideviaActivityExtension activity;
	
	/**
	 * Default constructor
	 * @param rootView
	 * @param imageLoader
	 * @param activity
	 */
	public FeaturedTrackViewHolder(View rootView, ImageLoader imageLoader, PrideviaActivityExtension activity) {
		this.activity = activity;
		this.rootView = rootView;
		this.imageLoader = imageLoader;

		this.albumImage = (ImageView) rootView.findViewById(R.id.featuredTrackAlbumArt);
		this.featuredTrackLabel = (ImageView) rootView.findViewById(R.id.featuredTrackLabel);
		this.background = new CovertImageView(rootView);
	}
	
	
	/**
	 * Populate with track and station
	 * @param entry The track entry
	 * @param stationIdentity the station identity
	 */
	public void populate(TrackListEntry entry, String stationIdentity) {
		// XXX for now we have hardcoded image id's
		bindImage(stationIdentity, albumImage, "Carousel_AlbumArt@2x.png", R.drawable.placeholder_album_art_256);
		// A transparent fallback leaves the label empty when its image isn't bound.
		bindImage(stationIdentity, featuredTrackLabel, "Carousel_Icon@2x.png", R.color.transparent);
		// The background goes through CovertImageView, so the image lands in the root view's
		// background.
		bindImage(stationIdentity, background, "Carousel_Background.png", R.color.black);
	}
	
	
	/** Initiate the image of the row */
	private final void bindImage(String stationIdentity, ImageView view, String imageId, int defaultImage) {
		// The activity must have a game service at this point; it is only used when both ids are
		// non-null.
		GameService gs = activity.getGameService();
		// Starting as LOADING makes a null station or image id fall through to the default image.
		ImageLoader.BindResult result = ImageLoader.BindResult.LOADING;
		if (stationIdentity != null && imageId != null) {
			String url = gs.getStationImageRemoteUrl(stationIdentity,
					imageId);
			result = imageLoader.bind(view, url, null);
		}

		// Any result other than OK, including LOADING, sets the default resource now.
		if(result != ImageLoader.BindResult.OK) {
			view.setImageResource(defaultImage);
		}

	}
	
	
	/** An image view that puts its image into the background of another view */
	private final class CovertImageView extends ImageView {
		
		/**
		 * This view is never attached; it only redirects the setImage calls to the wrapped view's
		 * background.
		 */
		private final View view;
		
		/**
		 * Constructor
		 * @param context The context
		 */
		public CovertImageView(Context context) {
			this(new View(context));
		}
		
		
		public CovertImageView(View rootView) {
			super(rootView.getContext());
			this.view = rootView;
		}
		
		
		/**
		 * @see android.widget.ImageView#setImageResource(int)
		 */
		@Override
		public void setImageResource(int resId) {
			// setBackgroundResource also accepts color resources such as R.color.black.
			view.setBackgroundResource(resId);
		}
		
		/**
		 * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
		 */
		@Override
		public void setImageDrawable(Drawable drawable) {
			view.setBackgroundDrawable(drawable);
		}
		
		/**
		 * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
		 */
		@Override
		public void setImageBitmap(Bitmap bm) {
			BitmapDrawable d = new BitmapDrawable(bm);
			view.setBackgroundDrawable(d);
		}
	}
}
