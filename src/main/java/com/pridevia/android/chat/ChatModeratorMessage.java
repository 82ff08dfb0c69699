/*
 * JSON wrapper for a moderator packet with keys a and s. It has its own ObjectMapper, set up like
 * ChatMessage's, so unknown keys are ignored and only fields are serialized, but null fields are
 * still written here.
 */
package com.pridevia.android.chat;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class ChatModeratorMessage
{
    private static final ObjectMapper jackson = new ObjectMapper();

    static
    {
        jackson.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jackson.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
    }

    // Field names are the JSON keys
    public final String a = null;
    public final String s = null;

    public final String toJson()
    {
        try
        {
            return jackson.writeValueAsString(this);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Malformed JSON comes out as a RuntimeException wrapping the parse error.
     */
    public static ChatModeratorMessage fromJsonString(final String json)
    {
        try
        {
            return jackson.readValue(json, ChatModeratorMessage.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
