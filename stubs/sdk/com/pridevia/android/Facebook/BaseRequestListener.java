/*
 * Default RequestListener error callbacks: each of the four failures is only logged.
 */
package com.pridevia.android.Facebook;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook SDK's BaseRequestListener (sign-in service): a RequestListener whose
 * errors are only logged.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = "BaseRequestListener";

	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "request failed", e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "request failed", e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, "request failed", e);
	}

	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, "request failed", e);
	}
}
