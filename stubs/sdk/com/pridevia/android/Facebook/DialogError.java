package com.pridevia.android.Facebook;

/**
 * Stand-in for the Facebook SDK's DialogError (sign-in service): the sign-in dialog failed.
 */
public class DialogError extends Exception {

	/**
	 * The SDK's DialogError also takes an error code and the failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
