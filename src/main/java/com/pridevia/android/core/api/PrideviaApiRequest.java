/*
 * Base for API requests: one shared mapper turns each request's public fields into JSON, each
 * subclass names the class its reply is read into, and a flag records cancellation.
 */
package com.pridevia.android.core.api;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public abstract class PrideviaApiRequest<T extends PrideviaApiResponse> implements CancelableRequest {
    
    private static final ObjectMapper jackson = new ObjectMapper();
    static {
        jackson.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jackson.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
    }
    
    /**
     * Private, so the mapper's default field detection leaves it out of toJson output.
     */
    private transient boolean isCanceled = false;

    public final String toJson() {
        try {
            return jackson.writeValueAsString(this);
        } catch (Exception e) {
            // Wraps any mapping failure so callers need not catch checked exceptions.
            throw new RuntimeException(e);
        }
    }
    
    public abstract Class<T> getResponseClass();

    @Override
    public final boolean wasCanceled() {
        return isCanceled;
    }

    @Override
    public final void cancel() {
        isCanceled = true;
    }
}
