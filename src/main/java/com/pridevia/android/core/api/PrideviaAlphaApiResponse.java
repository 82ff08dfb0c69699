/*
 * Carries the reply fields every alpha response shares: the action, a success flag, a map of
 * reasons and the service URI. All of them are final and set only through the constructors.
 */
package com.pridevia.android.core.api;

import java.util.Map;

/**
 * Abstract superclass for responses to Pridevia alpha API calls.
 */
public abstract class PrideviaAlphaApiResponse extends PrideviaApiResponse {
	
    public final String action;
    public final boolean result;
    public final Map<String, String> reasonMap;
	public final String serviceUri;
    
	/**
	 * Leaves action, reasonMap and serviceUri null and result false, the starting state for
	 * subclasses built without arguments.
	 */
	protected PrideviaAlphaApiResponse() {
		this(null, false, null, null);
	}
	
	protected PrideviaAlphaApiResponse(String action, boolean result, Map<String, String> reasonMap, String serviceUri) {
		this.action = action;
		this.result = result;
		this.reasonMap = reasonMap;
		this.serviceUri = serviceUri;
	}
	
}
