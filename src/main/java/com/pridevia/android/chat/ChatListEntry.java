/*
 * Common base for a chat row: subclasses supply the text, names, URL and row kind, while the base
 * turns the sender's ChatStatus into avatar drawables and moderator icons. Moderator icons travel
 * through HTML as img sources made of MOD_IMG_PREFIX and a drawable resource ID. moderatorImage
 * produces that ID, and getModImage turns the source back into a scaled, shared Drawable.
 */
package com.pridevia.android.chat;

import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.Log;

import com.pridevia.controllers.PrideviaChatController;
import com.pridevia.radio.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ChatListEntry
{
    /**
     * Set by subclasses; displayImage and displayPlaceholderImage read it without a null check,
     * while moderatorImage treats null as no moderator.
     */
    protected ChatStatus _chatStatus;
    protected final PrideviaChatController _controller;

    protected ChatListEntry(PrideviaChatController controller) { _controller = controller; }

    public abstract String getUserIdentity();

    // This will always be Html Format
    public abstract Spanned getDisplayText();

    public abstract Spanned getUserPopupNameString();
    public abstract String getDisplayName();

    public abstract String displayUrl();

    public int displayImage()
    {
        return (_chatStatus.isMale() ? R.drawable.user_photo_placeholder_male
                                     : R.drawable.user_photo_placeholder_female);
    }

    public int displayPlaceholderImage()
    {
        return (_chatStatus.isMale() ? R.drawable.profile_default_male
                                     : R.drawable.profile_default_female);
    }

    public abstract boolean isTrackPlay();

    protected static final String MOD_IMG_PREFIX = "MOD_IMG_";
    /**
     * Static and keyed by the full source string, so each icon is loaded and scaled once and the
     * same Drawable object is reused by every row.
     */
    private final static Map<String, Drawable> modIcons = new ConcurrentHashMap<>(3);

    protected Drawable getModImage(String source)
    {
        Drawable modImage = modIcons.get(source);

        if (modImage == null)
        {
            // The digits after the prefix are the resource ID moderatorImage produced; anything
            // else there throws NumberFormatException.
            int id = Integer.parseInt(source.substring(MOD_IMG_PREFIX.length()));
            modImage = _controller.getContext().getResources().getDrawable(id);
            // Bounds are two thirds of the intrinsic size with integer division, so 48x48 becomes
            // 32x32.
            modImage.setBounds(
                    0, 0, modImage.getIntrinsicWidth() * 2 / 3, modImage.getIntrinsicHeight() * 2 / 3
            );
            modIcons.put(source, modImage);
        }

        Log.v(
                "ChatListEntry",
                "getModImage for " + source + " - returning " + (modImage != null ? modImage.toString() : "null")
        );

        return modImage;
    }

    /**
     * Returns 0 for no status or no moderator flag; the flags are checked in this order, so a
     * status with several gets the first match's icon.
     */
    protected int moderatorImage()
    {
        int imgId = 0;

        if (_chatStatus != null)
        {
            if (_chatStatus.isPrideviaModerator())
            {
                imgId = R.drawable.pridevia_mod_icon;
            }
            else if (_chatStatus.isStationModerator())
            {
                imgId = R.drawable.station_mod_icon;
            }
            else if (_chatStatus.isUserModerator())
            {
                imgId = R.drawable.user_mod_icon;
            }
        }

        return imgId;
    }
}
