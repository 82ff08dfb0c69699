package com.pridevia.android.Facebook;

/**
 * Stand-in for the Facebook SDK's FacebookError (sign-in service): an error the service reported.
 */
public class FacebookError extends Exception {

	/**
	 * Extends Exception, so callers must catch it; the SDK's FacebookError is a RuntimeException.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
