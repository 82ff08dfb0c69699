/*
 * Binding a view records its URL in a view tag. It then either sets a cached bitmap at once or
 * joins the pending load for that URL, starting a load on the three-thread pool if none is
 * running. Each load decodes on a pool thread and posts its outcome to the main looper. There,
 * loaded caches the bitmap or records the error and serves each waiting view still tagged with
 * that URL. The pending and errors maps are plain maps, used only from bind and loaded.
 */
package com.pridevia.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.pridevia.radio.R;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over HTTP on background threads and binds them to ImageViews. Decoded bitmaps are
 * kept in memory up to the cache size in bytes, and URLs that failed are remembered. bind, unbind
 * and the callbacks run on the main thread.
 */
public final class ImageLoader {

	private static final String TAG = ImageLoader.class.getSimpleName();

	/** The system service name of the image loader */
	public static final String IMAGE_LOADER_SERVICE = "com.google.android.imageloader";

	private static final int NUM_LOADER_THREADS = 3;

	public enum BindResult {
		/** The image was in the cache and is set on the view */
		OK,
		/** The image is being loaded; it is set on the view later if the view is still bound to it */
		LOADING,
		/** The URL cannot be loaded */
		ERROR
	}

	/**
	 * Told when an image that was LOADING is set on its view, or failed. Views bound to another
	 * URL by then are not reported.
	 */
	public interface Callback {
		void onImageLoaded(ImageView view, String url);
		void onImageError(ImageView view, String url, Throwable error);
	}

	/**
	 * Keyed by URL. sizeOf measures entries in bytes, so eviction follows bitmap memory rather
	 * than entry count.
	 */
	private final LruCache<String, Bitmap> bitmaps;

	/** The last error of each URL that failed */
	private final Map<String, Throwable> errors = new HashMap<String, Throwable>();

	/** The views, with their callbacks, waiting for each URL being loaded */
	private final Map<String, Map<ImageView, Callback>> pending = new HashMap<String, Map<ImageView, Callback>>();

	private final ContentHandler bitmapContentHandler = new BitmapContentHandler();

	private final ExecutorService executor = Executors.newFixedThreadPool(NUM_LOADER_THREADS);

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param cacheSize the most bytes of bitmap data kept in memory
	 */
	public ImageLoader(long cacheSize) {
		bitmaps = new LruCache<String, Bitmap>((int) cacheSize) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				// Example: a 100×50 ARGB_8888 bitmap has 400 row bytes, so it costs 400 × 50 =
				// 20000 bytes of the budget.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Get the application's image loader.
	 */
	public static ImageLoader get(Context context) {
		// The application must return its loader from getSystemService under IMAGE_LOADER_SERVICE;
		// otherwise this throws.
		ImageLoader loader = (ImageLoader) context.getApplicationContext().getSystemService(IMAGE_LOADER_SERVICE);
		if (loader == null) {
			throw new IllegalStateException("ImageLoader not available");
		}
		return loader;
	}

	public BindResult bind(ImageView view, String url, Callback callback) {
		return bind(view, url, callback, true);
	}

	/**
	 * Binds the view to the url, replacing any earlier binding of the view.
	 * 
	 * @param retryError whether a URL that failed before is loaded again; if not, it gives ERROR
	 */
	public BindResult bind(ImageView view, String url, Callback callback, boolean retryError) {
		// The tag is set first, so the view belongs to this URL even when the result is OK or
		// ERROR. A load for an older URL that finishes later then skips the view.
		view.setTag(R.string.image_loader_tag_dummy, url);
		Bitmap bitmap = (url == null) ? null : bitmaps.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return BindResult.OK;
		}
		// With retryError false, a URL with a recorded error fails at once without a new load.
		// With true, it is loaded again, and its old error stays until a load succeeds.
		if (!retryError && errors.containsKey(url)) {
			return BindResult.ERROR;
		}
		final URL imageUrl;
		try {
			imageUrl = new URL(url);
		} catch (MalformedURLException e) {
			Log.w(TAG, "bad image url " + url, e);
			errors.put(url, e);
			return BindResult.ERROR;
		}
		Map<ImageView, Callback> views = pending.get(url);
		if (views == null) {
			// The first view to ask for a URL starts its load; later ones wait for the same load.
			views = new HashMap<ImageView, Callback>();
			pending.put(url, views);
			executor.execute(new ImageLoad(url, imageUrl));
		}
		// A view bound twice to the same loading URL keeps only its latest callback. A view
		// rebound to another URL stays in the old map, but loaded skips it.
		views.put(view, callback);
		return BindResult.LOADING;
	}

	/**
	 * The view keeps its image but no longer receives the one it was bound to.
	 */
	public void unbind(ImageView view) {
		view.setTag(R.string.image_loader_tag_dummy, null);
	}

	private void loaded(String url, Bitmap bitmap, Throwable error) {
		if (bitmap != null) {
			bitmaps.put(url, bitmap);
			errors.remove(url);
		} else {
			errors.put(url, error);
		}
		// The entry always exists, because a load starts only after bind has put its map. Removing
		// it lets the next bind of that URL start a fresh load.
		for (Map.Entry<ImageView, Callback> entry : pending.remove(url).entrySet()) {
			ImageView view = entry.getKey();
			Callback callback = entry.getValue();
			if (!url.equals(view.getTag(R.string.image_loader_tag_dummy))) {
				continue;
			}
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				if (callback != null) {
					callback.onImageLoaded(view, url);
				}
			} else if (callback != null) {
				callback.onImageError(view, url, error);
			}
		}
	}

	/**
	 * Fetches and decodes one image on a loader thread and hands the outcome to the main thread.
	 */
	private final class ImageLoad implements Runnable {

		private final String url;

		private final URL imageUrl;

		ImageLoad(String url, URL imageUrl) {
			this.url = url;
			this.imageUrl = imageUrl;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			IOException error = null;
			try {
				bitmap = (Bitmap) bitmapContentHandler.getContent(imageUrl.openConnection());
			} catch (IOException e) {
				Log.w(TAG, "could not load image " + url, e);
				error = e;
			}
			final Bitmap result = bitmap;
			final IOException failure = error;
			// The outcome goes to the main looper, so cache and map updates stay on that one
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					loaded(url, result, failure);
				}
			});
		}
	}
}
