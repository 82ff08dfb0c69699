package com.pridevia.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * A handler for images that return Bitmap
 * objects when getContent() is called on a URLConnection. The content 
 * itself is retrieved by calling the {@link java.net.URL#getContent() getContent} 
 * method of a URL. This way, a <code>ContentHandler</code> gets a chance 
 * to do some preprocessing on the data and can return a more useful
 * object to the application.
 * 
 * This ContentHandler always returns instances of {@link Bitmap}.
 */
public class BitmapContentHandler extends ContentHandler {

	/**
	 * Closes the stream in the finally block, so it is released even when decoding fails. The
	 * reassigned wrapper is what gets closed.
	 */
	@Override
	public Bitmap getContent(URLConnection urlc) throws IOException {
		// Wrap the connection's InputStream in our own
		// InputStream that wraps repeated calls to read()
		// with blocking calls so that we're certain the
		// entire image gets read before we attempt to
		// decode it.
		InputStream is = urlc.getInputStream();
		Bitmap bitmap = null;
		try {
			is = new BlockingFilterInputStream(is);
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			// These options let the system reclaim the decoded pixels under memory pressure and
			// decode them again from the kept input.
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			// decodeStream returns null for data it cannot decode. Throwing here means callers
			// never receive a null Bitmap.
			if (bitmap == null) {
				throw new IOException("Image could not be decoded");
			}
		} finally {
			is.close();
		}
		return (bitmap);
	}
}
