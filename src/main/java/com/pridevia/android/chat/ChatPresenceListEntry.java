/*
 * Wraps one presence message as a row of the online list: it exposes the sender's identity, name
 * and photo URL, turns the status number into a ChatStatus, and builds the styled name for the
 * list and the user popup. Entries are equal when their user identities match and sort by display
 * name ignoring case, with identity breaking ties. This lets the adapter replace a user's entry
 * and keep its list ordered.
 */
package com.pridevia.android.chat;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.pridevia.controllers.PrideviaChatController;

public class ChatPresenceListEntry extends ChatListEntry implements Comparable<ChatPresenceListEntry> {
    private static final String TAG = "ChatPresenceListEntry";
    
    
    private final ChatPresenceMessage _message;

    public ChatPresenceListEntry(PrideviaChatController controller, ChatPresenceMessage chatMessage) {
        super( controller );
        _message = chatMessage;
        _chatStatus = new ChatStatus(chatMessage.status);
    }

    /**
     * Returns the bold light-grey name, with an inline moderator icon in front when
     * moderatorImage() gives a non-zero id; the img source is MOD_IMG_PREFIX plus that id, which
     * the ImageGetter hands to getModImage to resolve.
     */
    public Spanned displayString() {
        //
        // Build HTML string with the user name in the bold face and the moderator icon in front of it if user name is that of a moderator
        //
        int modImageId = moderatorImage();
        String modStr = modImageId == 0 ? "" : "<img src='" + MOD_IMG_PREFIX + modImageId + "'>&nbsp;";
        if( modImageId > 0 ) {
            Log.v(TAG,"modStr="+modStr);
        }
        return Html.fromHtml(
                modStr + "<font color=\"#EEEEEE\"><b>" + htmlEncodedDisplayName() + "</b></font>",
                new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        return getModImage( source );
                    }
                },
                null );
    }

    @Override
    public Spanned getDisplayText() {
        return null;
    }    
    
    /**
     * Same build as displayString but in black for the popup; here the img source is the bare id.
     */
    @Override 
    public Spanned getUserPopupNameString() {
        int modImageId = moderatorImage();
        String modStr = modImageId == 0 ? "" : "<img src='" + modImageId + "'>&nbsp;";
        if( modImageId > 0 ) {
            Log.v(TAG,"modStr="+modStr);
        }
        return Html.fromHtml(
                modStr + "<font color=\"#000000\"><b>" + htmlEncodedDisplayName() + "</b></font>",
                new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        return getModImage( source );
                    }
                },
                null );
    }
    
    /**
     * Escapes markup, so a name like a<b> shows as text instead of being parsed by Html.fromHtml;
     * a missing name yields the literal text null.
     */
    private String htmlEncodedDisplayName() {
        return _message.displayName == null ? "null" : TextUtils.htmlEncode( _message.displayName );
    }

    @Override
    public String displayUrl() {
        return _message.image2;
    }
    
    @Override
    public boolean isTrackPlay() {
        return false;
    }
    
    @Override
    public String getUserIdentity() {
        return _message.userIdentity;
    }

    @Override
    public String getDisplayName() {
        return _message.displayName;
    }
    
    public ChatStatus getStatus() {
        return _chatStatus;
    }
    
    /**
     * Only the identity counts, so an entry built from a newer message with another status still
     * equals, and so removes, the old one.
     */
    @Override
    public boolean equals(Object other) {
        return ( null != other && other instanceof ChatPresenceListEntry && _message.userIdentity.equals( ((ChatPresenceListEntry)other)._message.userIdentity ) );
    }

    /**
     * Example: names Sam and sam compare 0, so the identities decide; two messages from one user
     * therefore compare 0.
     */
    @Override
    public int compareTo(ChatPresenceListEntry other) {
        int res = _message.displayName.compareToIgnoreCase(other._message.displayName);
        if (res == 0)
            res = _message.userIdentity.compareToIgnoreCase(other._message.userIdentity);
        return res;
    }
}
