/*
 * Holds the action name as a public final field, set once by each concrete request through its
 * constructor.
 */
package com.pridevia.android.core.api;

/**
 * Abstract superclass for Pridevia alpha service calls identified by an action name.
 */
public abstract class PrideviaAlphaApiRequest<T extends PrideviaAlphaApiResponse> extends PrideviaApiRequest<T> {
	
	public final String action;
	
	protected PrideviaAlphaApiRequest(String action) {
		this.action = action;
	}
}
