/*
 * Single-method contract for handing an API request to whatever sends it.
 */
package com.pridevia.android.core;

import com.pridevia.android.core.api.PrideviaApiRequest;

public interface PrideviaAPIRequestInterface {
	  
	    public void postRequest(PrideviaApiRequest<?> request);

}
