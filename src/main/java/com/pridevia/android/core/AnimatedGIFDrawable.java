/*
 * Draws an animated GIF by decoding the file into a Movie and choosing the frame from the uptime
 * clock on each draw. When there is no movie, or its duration is zero, it draws as an ordinary
 * BitmapDrawable. The placeholder constructor never loads a movie.
 */
package com.pridevia.android.core;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;

import com.pridevia.controllers.PrideviaChatController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AnimatedGIFDrawable extends BitmapDrawable {

	private static final String TAG = "AnimatedGIFDrawable";

	private Movie _movie;
	private long _movieStart;
	private Boolean _loading = false;
	private final String _pathName;
	@SuppressWarnings("unused")
	private final PrideviaChatController _controller;

	/**
	 * Constructor for placeholder version, before gif is loaded from path.
	 */
	public AnimatedGIFDrawable(PrideviaChatController controller) {
		super();
		_pathName = null;
		_controller = controller;
	}

	public AnimatedGIFDrawable(String pathName, PrideviaChatController controller) {

		super(pathName);
		_pathName = pathName;
		_controller = controller;
		loadMovie();
	}

	@Override
    public void draw(Canvas canvas) {
		if (_movie == null || _movie.duration() == 0) {
    		super.draw(canvas);
    		return;
    	}
    	long now = SystemClock.uptimeMillis();
        // The first animated draw sets the start time, so playback begins at frame zero.
        if (_movieStart == 0) {
            _movieStart = now;
        }
		// The elapsed time wraps around the movie length: with a duration of 1000 ms and 2350 ms
		// elapsed, frame time 350 is shown.
		int relTime = (int)((now - _movieStart) % _movie.duration());
        _movie.setTime(relTime);
        _movie.draw(canvas, 0, 0);
	}

	private boolean loadMovie() {

		// A repeat call only reports whether a movie already exists.
		synchronized(_loading) {
			if (_loading) {
				return _movie != null;
			} else {
				_loading = true;
			}
		}

		// Paths not ending in ".gif" keep the plain bitmap drawing.
		if (_pathName == null || !_pathName.endsWith(".gif")) {
			return false;
		}

		/*
		 * slurp in GIF (runs on the calling thread)
		 */
		new Thread(new Runnable() {

			@Override
			public void run() {
				// unpack gif
				byte[] bytes = getBytes(_pathName);
				_movie = Movie.decodeByteArray(bytes, 0, bytes.length);

				Log.v(TAG, "Animation loaded for " + _pathName);
			}
		}).run();

		return true;
	}

	private byte[] getBytes(String pathName) {
		InputStream is;
		try {
			is = new FileInputStream(pathName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// A missing file gives an empty byte array.
			return new byte[0];
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		} catch (IOException e) {

		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		// After an IOException, the bytes read so far are still returned.
		return os.toByteArray();
	}
}
