package com.pridevia.android.core.api;

/**
 * T is the request type, and R is the reply type that the request declares.
 */
public interface PrideviaTransportCallback<T extends PrideviaApiRequest<R>, R extends PrideviaApiResponse> {
    
    /** Called when an API service call has been transported and a response was received.*/
    public void onTransportSuccess(T request, R response);
    
    /** Called when an API service call could not be transported.*/
    public void onTransportFailure(T request);
}
