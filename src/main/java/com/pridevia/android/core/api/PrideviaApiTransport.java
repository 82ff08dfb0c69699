package com.pridevia.android.core.api;

import java.io.Closeable;

public interface PrideviaApiTransport extends Closeable {

    /** Executes an API service request and maps the response to the request's response class.*/
    public <T extends PrideviaApiResponse> T doServiceCall(PrideviaApiRequest<T> serviceRequest) throws Exception;
    
    /** Wipes any persistent transport state belonging to the current user.*/
    public void resetPersistentState();
    
    /**
     * Narrows Closeable.close, so callers need not handle IOException.
     */
    public void close();
}
