/*
 * Runnable base class that fetches a request and the GameService from its subclass when run, then
 * starts the request with itself as the transport callback. Any exception thrown while doing so is
 * logged and swallowed, so run never throws to whatever scheduled it.
 */
package com.pridevia.android.core;

import android.util.Log;

import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.core.api.PrideviaApiResponse;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.service.GameService;

abstract class AbstractPrideviaRequestRunner<B extends PrideviaApiRequest<T>, T extends PrideviaApiResponse> implements Runnable, PrideviaTransportCallback<B, T> {

    private static final String TAG = AbstractPrideviaRequestRunner.class.getSimpleName();
    
	@Override
	public final void run() {
		try {
			B request = getRequest();
			GameService svc = getGameService();
			svc.startRequest(request, this);
		} catch(Throwable t) {
			Log.w(TAG, "request failed", t);
		}
	}
	
	@Override
	public void onTransportFailure(B request) {
		// Transport failures are only logged, with the request serialised to JSON.
		Log.w(TAG, "Transport failure for request " + request.toJson());
	}

	protected void onTransportFail(B request) { /* no-op */ }
	protected abstract B getRequest();
	protected abstract GameService getGameService();
}
