/*
 * Asks the account service whether a user name is valid and still free, sending it as userName
 * with the isUserNameValidAndAvailable action.
 */
package com.pridevia.android.core.api;

public class IsUserNameValidAndAvailableRequest extends PrideviaAlphaApiRequest<IsUserNameValidAndAvailableRequest.Response> {

	private static final String ACTION = "isUserNameValidAndAvailable";
		
	public final String userName;
	
	public IsUserNameValidAndAvailableRequest(String username) {
		super(ACTION);
		userName = username;
	}
	
	@Override
	public Class<Response> getResponseClass() {
		return Response.class;
	}
	
	/**
	 * Adds no fields; the answer is read from the inherited result and reasonMap.
	 */
	public static final class Response extends PrideviaAlphaApiResponse {
	}
}
