package com.pridevia.android.Facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Util (sign-in service): parses a Graph answer.
 */
public final class Util {

	/**
	 * @throws FacebookError when the answer is an error
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// The SDK's parseJson also accepts a bare true answer and rejects false and error_code
		// replies.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}
}
