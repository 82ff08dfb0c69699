/*
 * Base for API replies, with one static mapper shared by toJson and both parse helpers; unknown
 * keys are ignored, so a reply with extra fields still parses.
 */
package com.pridevia.android.core.api;

import java.io.InputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class PrideviaApiResponse {

    private static final ObjectMapper jackson = new ObjectMapper();
    static {
        jackson.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jackson.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
    }

    public final String toJson() {
        try {
            return jackson.writeValueAsString(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Parses text into clazz; any Jackson or I/O failure is rethrown as a RuntimeException
     * wrapping the cause.
     */
    public static <R extends PrideviaApiResponse> R fromJsonString(String jsonString, Class<R> clazz) {
        try {
            return jackson.readValue(jsonString, clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same parse, read straight from a stream without first turning the body into a string.
     */
    public static <R extends PrideviaApiResponse> R fromJsonInputStream(InputStream in, Class<R> clazz) {
        try {
            return jackson.readValue(in, clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
}
