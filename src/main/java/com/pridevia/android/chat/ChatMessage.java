/*
 * JSON wire form of one chat packet, converted by a single shared Jackson ObjectMapper. The same
 * class carries group-chat lines, track plays and server messages, and which fields are set
 * decides how ChatMessageListEntry shows it. Only public fields are serialized, and null fields
 * are left out of the output.
 */
package com.pridevia.android.chat;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ChatMessage
{
    private static final ObjectMapper jackson = new ObjectMapper();

    static
    {
        // Unknown keys are ignored instead of failing the parse, and with getter detection off
        // only fields are written.
        jackson.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jackson.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
    }

    // Short field names are the JSON keys: client name
    public final String c;
    // message text
    public final String b;
    // photo URLs
    public final String i;
    public final String i2;
    // user chat status
    public final Integer s;
    // user name
    public final String u;
    // display name
    public final String n;
    /**
     * These are JSON keys like the rest; isHistory is primitive, so it is always written, as false
     * when unset.
     */
    public String userIdentity;
    public boolean isHistory;
    public String packetId;

    //trackplay
    public final String title;
    /**
     * A non-null artist makes ChatMessageListEntry treat the packet as a track play, ahead of
     * errType.
     */
    public final String artist;
    public final String artwork;

    //servermessage
    public final String errType;

    /**
     * Used when parsing: every field starts null, and keys present in the JSON are filled in.
     */
    public ChatMessage()
    {
        c = null;
        b = null;
        i = null;
        i2 = null;
        s = null;
        u = null;
        n = null;
        title = null;
        artist = null;
        artwork = null;
        errType = null;
    }

    /**
     * Builds an outgoing group-chat message; the track-play and server fields stay null and so are
     * dropped from the JSON.
     */
    public ChatMessage(
            String clientName,
            String chatMessage,
            String photoSizeOneUrl,
            String photoSizeTwoUrl,
            Integer userChatStatus,
            String userName,
            String displayName
    )
    {
        this.c = clientName;
        this.b = chatMessage;
        this.i = photoSizeOneUrl;
        this.i2 = photoSizeTwoUrl;
        this.s = userChatStatus;
        this.u = userName;
        this.n = displayName;

        this.title = null;
        this.artist = null;
        this.artwork = null;
        this.errType = null;
    }

    /**
     * Any mapper failure is rethrown as an unchecked RuntimeException wrapping the cause;
     * fromJsonString does the same for malformed JSON.
     */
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

    public static ChatMessage fromJsonString(final String json)
    {
        try
        {
            return jackson.readValue(json, ChatMessage.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
