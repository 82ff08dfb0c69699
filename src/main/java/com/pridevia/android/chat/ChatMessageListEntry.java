/*
 * Wraps one ChatMessage, or client-made text, as a chat row and renders it to styled text. The
 * kind is fixed at construction by which message fields are set, and every display method switches
 * on it. Group chat shows a moderator icon, the sender name and an emoticon-filled body with the
 * sender's photo. Track plays show artist and title with artwork, and server and system entries
 * show their markup with a default image. Rendered text is built lazily and kept, and the adapter
 * stores the row background on the entry.
 */
package com.pridevia.android.chat;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.pridevia.android.core.AnimatedGIFDrawable;
import com.pridevia.controllers.PrideviaChatController;
import com.pridevia.radio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ChatMessageListEntry
        extends ChatListEntry
{
    private static final String TAG = "ChatMessageListEntry";

    // SYSTEM entries are generated on the client
    public enum EntryType
    {GROUP_CHAT, SERVER_MESSAGE, TRACK_PLAY, SYSTEM}

    private final ChatMessage _message;
    private final EntryType _type;

    /**
     * Set only for SYSTEM entries, whose _message is null.
     */
    private final String _systemText;

    /**
     * Filled by the first getDisplayText call and reused afterwards.
     */
    private Spanned _displayText;

    private final String _packetId;

    /**
     * Stays 0 until the adapter's addMessage picks one of its drawables.
     */
    private int backgroundColor = 0;

    ChatMessageListEntry(final PrideviaChatController controller, ChatMessage chatMessage)
    {
        super(controller);

        _message = chatMessage;

        // The checks run in order, so a packet with both artist and errType is a track play; only
        // group chat gets a ChatStatus, built from s.
        if (_message.artist != null)
        {
            _type = EntryType.TRACK_PLAY;
        }
        else if (_message.errType != null)
        {
            _type = EntryType.SERVER_MESSAGE;
        }
        else
        {
            _type = EntryType.GROUP_CHAT;
            _chatStatus = new ChatStatus(chatMessage.s);
        }

        _systemText = null;
        _displayText = null;
        _packetId = chatMessage.packetId;
    }

    /**
     * Client-made text such as the adapter's ban notice; it is parsed as HTML when displayed and
     * has no packet ID.
     */
    public ChatMessageListEntry(final PrideviaChatController controller, String text)
    {
        super(controller);
        _type = EntryType.SYSTEM;
        _systemText = text;
        _message = null;
        _displayText = null;
        _packetId = null;
    }

    @Override
    public Spanned getDisplayText()
    {
        if (_displayText == null)
        {
            // The emoticon map is read once, at first display, so later changes to it do not reach
            // text already built.
            _displayText = displayString(_controller.getEmoticons());
        }

        return _displayText;
    }

    private Spanned displayString(final Map<String, EmoticonsJson.EmoticonsArrayEntry> emoticons)
    {
        Spanned ret = null;
        String chatMsg;

        switch (_type)
        {
            case GROUP_CHAT:
                String newMessage = "";
                int mod_image_id = moderatorImage();
                // The icon goes in as an img tag whose source the ImageGetter below maps back
                // through getModImage.
                String moderator = mod_image_id == 0 ? "" : "<img src='" + MOD_IMG_PREFIX + mod_image_id + "'>&nbsp;";

                if (mod_image_id > 0)
                {
                    Log.v(TAG, "modStr=" + moderator);
                }

                // replaceEmoticons encodes the body and inserts img tags; a null body returns
                // null, which the concatenation below writes as the text null.
                newMessage = replaceEmoticons(_message.b, emoticons);

                // The name is HTML-encoded, and String.valueOf turns a null name into the text
                // null.
                chatMsg = moderator +
                        "<font color=\"#CF8922\"><b><u>" +
                        TextUtils.htmlEncode(String.valueOf(_message.n)) +
                        ":</u></b></font>" +
                        " <font color='0x000000'>" +
                        newMessage +
                        "</font>";

                ret = Html.fromHtml(
                        chatMsg, new Html.ImageGetter()
                {
                    @Override
                    public Drawable getDrawable(String source)
                    {
                        Drawable drawable = null;
                        if (source.startsWith(MOD_IMG_PREFIX))
                        {
                            drawable = getModImage(source);
                        }
                        else
                        {
                            // Emoticons come from the controller's cache first. On a miss the GIF
                            // is loaded from the emoticon directory using the entry found under
                            // this source, sized to 1.5 times its w and h (20x16 becomes 30x24),
                            // and cached.
                            drawable = _controller.getFromEmoticonImageCache(source);
                            if (drawable == null)
                            {
                                if (emoticons != null)
                                {
                                    EmoticonsJson.EmoticonsArrayEntry emoticon = emoticons.get(source);
                                    AnimatedGIFDrawable gif = new AnimatedGIFDrawable(_controller.getEmoticonDir()
                                                                                  .getAbsolutePath() + "/" + emoticon.img, _controller);
                                    drawable = gif;
                                    gif.setBounds(0, 0, (3 * emoticon.w / 2), (3 * emoticon.h / 2));
                                    _controller.putToEmoticonImageCache(source, gif);
                                }
                                else
                                {
                                    // Without a map, an AnimatedGIFDrawable built from the
                                    // controller alone is returned, and it is not cached.
                                    drawable = new AnimatedGIFDrawable(_controller);
                                }
                            }
                        }
                        return drawable;
                    }
                }, null
                );
                break;
            case TRACK_PLAY:
                String DEFAULT_TEXT_HTML = "<font color='0x000000'>";
                StringBuilder sb = new StringBuilder();
                sb.append(DEFAULT_TEXT_HTML);
                sb.append("<b>");
                sb.append(TextUtils.htmlEncode(String.valueOf(_message.artist)));
                sb.append("</b>");
                sb.append(" - ");
                sb.append(TextUtils.htmlEncode(String.valueOf(_message.title)));
                sb.append("</font>");
                ret = Html.fromHtml(sb.toString());
                break;
            case SERVER_MESSAGE:
                // The server body goes to the parser as markup, without the encoding group chat
                // applies.
                ret = Html.fromHtml(_message.b);
                break;
            case SYSTEM:
                ret = Html.fromHtml(_systemText);
                break;
        }
        return ret;
    }

    /**
     * Name-only rendering: icon and bold name for group chat, artist and title for track plays,
     * and null for server and system entries; non-moderator img sources get no drawable.
     */
    @Override
    public Spanned getUserPopupNameString()
    {
        Spanned ret = null;
        String chatMsg;

        switch (_type)
        {
            case GROUP_CHAT:
                int mod_image_id = moderatorImage();
                String moderator = mod_image_id == 0 ? "" : "<img src='" + MOD_IMG_PREFIX + mod_image_id + "'>&nbsp;";

                if (mod_image_id > 0)
                {
                    Log.v(TAG, "modStr=" + moderator);
                }

                chatMsg = moderator + "<font color=\"#000000\"><b>" + TextUtils.htmlEncode(String.valueOf(_message.n)) + "</b></font>";

                ret = Html.fromHtml(
                        chatMsg, new Html.ImageGetter()
                {
                    @Override
                    public Drawable getDrawable(String source)
                    {
                        Drawable modImage = null;
                        if (source.startsWith(MOD_IMG_PREFIX))
                        {
                            modImage = getModImage(source);
                        }

                        return modImage;
                    }
                }, null
                );
                break;
            case TRACK_PLAY:
                chatMsg = "<font color=\"#008000\"><b>" + TextUtils.htmlEncode(String.valueOf(_message.artist)) + "</b> - " + TextUtils.htmlEncode(String.valueOf(_message.title)) + "</font>";
                ret = Html.fromHtml(chatMsg);
                break;
            case SERVER_MESSAGE:
                break;
            case SYSTEM:
                break;
        }
        return ret;
    }

    @Override
    public String displayUrl()
    {
        // Group chat uses the second photo URL, i2, and track plays their artwork; the null for
        // other kinds makes the adapter show displayImage.
        String ret = null;

        switch (_type)
        {
            case GROUP_CHAT:
                ret = _message.i2;
                break;
            case TRACK_PLAY:
                ret = _message.artwork;
                break;
            case SERVER_MESSAGE:
                break;
            case SYSTEM:
                break;
        }
        return ret;
    }

    @Override
    public int displayImage()
    {
        // Server and system rows keep this default, while group chat defers to the sender's isMale
        // flag in ChatStatus.
        int ret = R.drawable.options_aboutjelli;

        switch (_type)
        {
            case GROUP_CHAT:
                ret = super.displayImage();
                break;
            case TRACK_PLAY:
                ret = R.drawable.placeholder_album_art_128;
                break;
            case SERVER_MESSAGE:
                break;
            case SYSTEM:
                break;
        }
        return ret;
    }

    @Override
    public int displayPlaceholderImage()
    {
        int ret;

        switch (_type)
        {
            case GROUP_CHAT:
                ret = super.displayPlaceholderImage();
                break;
            case TRACK_PLAY:
                ret = R.drawable.placeholder_album_art_128;
                break;
            default:
                ret = R.drawable.options_aboutjelli;
        }
        return ret;
    }

    @Override
    public boolean isTrackPlay() { return _type == EntryType.TRACK_PLAY; }

    public ChatStatus getChatStatus() { return _chatStatus; }

    /**
     * Splits the text on every emoticon pattern, then encodes only the plain text. Example with
     * one emoticon whose pattern matches :) and whose img is a.gif: "hi :) <b>" splits into "hi ",
     * the img tag and " <b>", giving "hi <img src='a.gif'> &lt;b&gt;".
     */
    private String replaceEmoticons(String str, final Map<String, EmoticonsJson.EmoticonsArrayEntry> emoticons)
    {
        if (str == null)
        {
            return null;
        }

        // Even indexes hold message text, odd indexes hold emoticon markup
        List<String> parts = new ArrayList<String>();
        parts.add(str);

        if (emoticons != null)
        {
            for (EmoticonsJson.EmoticonsArrayEntry current : emoticons.values())
            {
                List<String> next = new ArrayList<String>();
                // Each pass splits only even (text) parts, each into text, tag, text, ..., text,
                // so parity holds and inserted markup is never matched again; where patterns
                // overlap, the emoticon earlier in the map's iteration order wins.
                for (int k = 0; k < parts.size(); k++)
                {
                    String part = parts.get(k);
                    if (k % 2 == 1)
                    {
                        next.add(part);
                        continue;
                    }
                    Matcher m = current.pattern.matcher(part);
                    int last = 0;
                    while (m.find())
                    {
                        next.add(part.substring(last, m.start()));
                        next.add("<img src='" + current.img + "'>");
                        last = m.end();
                    }
                    next.add(part.substring(last));
                }
                parts = next;
            }
        }

        // Encoding after the split lets patterns match raw characters before they become entities.
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < parts.size(); k++)
        {
            sb.append(k % 2 == 0 ? TextUtils.htmlEncode(parts.get(k)) : parts.get(k));
        }
        return sb.toString();
    }

    @Override
    public String getUserIdentity() { return _message.userIdentity; }

    @Override
    public String getDisplayName() { return _message.n; }

    public int getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }

    public String getPacketId()
    {
        return _packetId;
    }
}
