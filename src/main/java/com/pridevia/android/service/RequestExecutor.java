/*
 * Runs one transport request as a Runnable and turns its outcome into at most one callback call:
 * success with the response, or failure. The three setters must be called before run. Subclasses
 * perform the actual request in doRequest, using the protected transport.
 */
package com.pridevia.android.service;

import android.util.Log;

import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.core.api.PrideviaApiResponse;
import com.pridevia.android.core.api.PrideviaApiTransport;
import com.pridevia.android.core.api.PrideviaTransportCallback;

/**
 * Runs a single request on the transport and reports the outcome to the callback.
 */
abstract class RequestExecutor<T extends PrideviaApiRequest<B>, B extends PrideviaApiResponse> implements Runnable {

    private final static String TAG = RequestExecutor.class.getSimpleName();

    protected PrideviaApiTransport transport;
    private T request;
    private PrideviaTransportCallback<T, B> callback;

    final void setTransport(PrideviaApiTransport transport) {
        this.transport = transport;
    }

    final void setRequest(T request) {
        this.request = request;
    }

    final void setCallback(PrideviaTransportCallback<T, B> callback) {
        this.callback = callback;
    }

    private void onTransportSuccess(T request, B response) {
        if (callback != null) {
            try {
                // Exceptions from the callback are caught here, so a failing success handler is
                // logged and never also reported as a transport failure.
                callback.onTransportSuccess(request, response);
            } catch (Throwable t) {
                Log.e(TAG, "onTransportSuccess callback failed ", t);
            }
        }
    }

    private void onTransportFailure(T request) {
        if (callback != null) {
            try {
                callback.onTransportFailure(request);
            } catch (Throwable t) {
                Log.e(TAG, "onTransportFailure callback failed ", t);
            }
        }
    }

    @Override
    public final void run() {
        try {
            B response = doRequest(request);
            onTransportSuccess(request, response);
        } catch (Throwable t) {
            Log.e(TAG, "transport failed ", t);
            onTransportFailure(request);
        }
    }

    protected abstract B doRequest(T request) throws Exception;
}
