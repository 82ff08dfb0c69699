/*
 * Holds one user's presence record and converts it to and from JSON with one shared Jackson
 * mapper. The static block sets the mapper up once. Unknown JSON properties are ignored on
 * reading, and getters are not auto-detected on writing, so the public fields alone make up the
 * JSON. The class annotation leaves null fields out of the output.
 */
package com.pridevia.android.chat;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class ChatPresenceMessage {
    private static final ObjectMapper jackson = new ObjectMapper();

    public String userIdentity;
    public final String image2;
    public final Integer status;
    public final String userName;
    public final String displayName;

    static {
        jackson.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jackson.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
    }

    /**
     * Gives Jackson an instance with every field null to fill when reading.
     */
    public ChatPresenceMessage() {
        userIdentity = null;
        image2 = null;
        status = null;
        userName = null;
        displayName = null;
        }
    
    /**
     * The photo URL is kept as image2 and the status as the bit set that ChatStatus reads.
     */
    public ChatPresenceMessage( String userIdentity, String photoSizeTwoUrl, Integer userChatStatus, String userName, String displayName ) {
        this.userIdentity = userIdentity;
        this.image2 = photoSizeTwoUrl;
        this.status = userChatStatus;
        this.userName = userName;
        this.displayName = displayName;
    }
    
    /**
     * Any serialization failure is rethrown unchecked with the cause attached.
     */
    public final String toJson() {
        try {
            return jackson.writeValueAsString(this);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Malformed JSON surfaces as a RuntimeException wrapping the parser's exception, not as null.
     */
    public static ChatPresenceMessage fromJsonString(String json) {
        try {
            return jackson.readValue(json, ChatPresenceMessage.class);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "userIdentity: " + this.userIdentity +
               " image2: " + this.image2 +
               " status: " + this.status +
               " userName: " + this.userName +
               " displayName: " + this.displayName;
    }
}
