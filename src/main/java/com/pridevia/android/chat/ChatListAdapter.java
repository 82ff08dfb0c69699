/*
 * Backs a chat list view with a shared list of ChatMessageListEntry rows and keeps that list in
 * shape as messages arrive. addMessage drops history packets it has already seen. It then posts to
 * the controller's handler, which trims the list, appends the entry, picks its alternating
 * background and asks the controller to scroll. clear and showBanned also change the list only
 * from posted runnables, so every item change and every notifyDataSetChanged runs on that handler
 * in post order. getView reuses row views through a ViewHolder and shows either a static image or
 * the row's URL through the image loader.
 */
package com.pridevia.android.chat;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.controllers.PrideviaChatController;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills a list view with chat rows
 */
public class ChatListAdapter
        extends ArrayAdapter<ChatMessageListEntry>
{
    private static final String TAG = "ChatListAdapter";

    /**
     * Text rows alternate between these two drawables, and track-play rows between the two track
     * drawables; addMessage stores the chosen one on each entry and compares it with the row
     * above.
     */
    private static final int background_1 = R.drawable.chat_light_text;
    private static final int background_2 = R.drawable.chat_dark_text;
    private static final int background_track_1 = R.drawable.chat_light_track;
    private static final int background_track_2 = R.drawable.chat_dark_track;

    /**
     * Caches a row's child views so recycled rows skip findViewById; it is kept in the row's tag.
     */
    static class ViewHolder
    {
        public TextView textView;
        public ImageView imageView;
        public ImageView modIconView;
    }

    private final ImageLoader _imageLoader;
    private final List<ChatMessageListEntry> _chatItems;
    private final PrideviaChatController _controller;
    /**
     * Packet IDs of every message addMessage accepted, used to skip history messages already
     * shown; only clear empties it.
     */
    private final Set<String> _packetIdCache = new HashSet<String>();

    public ChatListAdapter(PrideviaChatController controller, List<ChatMessageListEntry> chatItems)
    {
        // ArrayAdapter keeps this same list as its data, so the changes the posted runnables make
        // to _chatItems are what getItem sees after notifyDataSetChanged.
        super(
                controller.getContext(),
                R.layout.chat_list_item,
                chatItems
        );
        _imageLoader = ImageLoader.get(controller.getContext());
        _chatItems = chatItems;
        _controller = controller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder attached as the tag; a recycled row brings its holder back from the tag.
        if (rowView == null)
        {
            LayoutInflater inflater = ((Activity) _controller.getContext()).getLayoutInflater();

            rowView = inflater.inflate(R.layout.chat_list_item, null, true);
            holder = new ViewHolder();
            holder.textView = (TextView) rowView.findViewById(R.id.chatText);
            holder.imageView = (ImageView) rowView.findViewById(R.id.chatImage);
            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) rowView.getTag();
        }

        ChatMessageListEntry chatEntry = getItem(position);

        if (holder == null)
        {
            Log.v(TAG, "Holder is null");
        }

        if (holder.textView == null)
        {
            Log.v(TAG, "Holder.textview is null");
        }

        if (chatEntry == null)
        {
            Log.v(TAG, "chatEntry is null for position " + position);
        }

        holder.textView.setText(chatEntry.getDisplayText());
        // The background is the value addMessage stored on the entry, or 0, which clears it, for
        // entries it never colored, such as the banned notice.
        rowView.setBackgroundResource(chatEntry.getBackgroundColor());

        String url = chatEntry.displayUrl();

        // A null URL or one of ten characters or fewer counts as absent, and the entry's static
        // image is shown without loading anything.
        if (url == null || url.length() <= 10)
        {
            holder.imageView.setImageResource(chatEntry.displayImage());
        }
        else
        {
            // The result decides what shows meanwhile: LOADING gets the entry's placeholder, ERROR
            // its static image, and any other result leaves the view as bind set it.
            ImageLoader.BindResult rslt = _imageLoader.bind(holder.imageView, url, null);

            switch (rslt)
            {
                case LOADING:
                    holder.imageView.setImageResource(chatEntry.displayPlaceholderImage());
                    break;
                case ERROR:
                    holder.imageView.setImageResource(chatEntry.displayImage());
                    break;
                default:
                    break;
            }
        }

        return rowView;
    }

    public void addMessage(final ChatMessage chatMessage, final boolean isMale)
    {
        // History messages already seen (by packet ID) are skipped

        if (!chatMessage.isHistory || !_packetIdCache.contains(chatMessage.packetId))
        {
            // Live messages are always accepted and their IDs recorded too, so a history copy
            // arriving later is dropped; this happens on the caller's thread, before the post.
            _packetIdCache.add(chatMessage.packetId);

            final ChatMessageListEntry entry = new ChatMessageListEntry(_controller, chatMessage);

            _controller.getHandler()
                       .post(new Runnable()
                       {
                           @Override
                           public void run()
                           {
                               // Tells scrollList whether the head of the list was dropped; the
                               // track-play trim leaves it false.
                               boolean removedItem = false;
                               int numItems = _chatItems.size();

                               // Keep at most three track plays in a row, and cap the list at 100 items
                               if (numItems >= 3 && entry.isTrackPlay() && _chatItems.get(numItems - 1)
                                                                                     .isTrackPlay() && _chatItems.get(numItems - 2)
                                                                                                                 .isTrackPlay() && _chatItems.get(
                                       numItems - 3
                               )
                                                                                                                                             .isTrackPlay())
                               {
                                   // Removes the oldest of the last three track plays, so with the
                                   // new one appended the run stays at three. Example: in ten
                                   // items with 7, 8 and 9 all tracks, index 7 goes, the new track
                                   // lands at index 9 and the size stays ten, so the 100 cap needs
                                   // no check here.
                                   _chatItems.remove(numItems - 3);
                               }
                               else if (numItems >= 100)
                               {
                                   // Once 100 items are present the oldest is dropped before
                                   // appending, holding the list at 100.
                                   _chatItems.remove(0);
                                   removedItem = true;
                               }

                               _chatItems.add(entry);
                               int position = _chatItems.size() - 1;
                               int color;

                               // Track plays alternate between the two track drawables only while
                               // the row above is also a track play; the first track after text,
                               // or at the top, gets background_track_1. Example: if the row above
                               // holds background_track_2, the new track gets background_track_1.
                               if (entry.isTrackPlay())
                               {
                                   color = background_track_1;

                                   if (position > 0)
                                   {
                                       if (getItem(position - 1).isTrackPlay() && getItem(
                                               position - 1
                                       ).getBackgroundColor() == background_track_1)
                                       {
                                           color = background_track_2;
                                       }
                                   }
                               }
                               else
                               {
                                   // Text rows follow the same rule with their own pair, so a
                                   // track play above restarts them at background_1.
                                   color = background_1;

                                   if (position > 0)
                                   {
                                       if (!getItem(position - 1).isTrackPlay() && getItem(
                                               position - 1
                                       ).getBackgroundColor() == background_1)
                                       {
                                           color = background_2;
                                       }
                                   }
                               }

                               entry.setBackgroundColor(color);

                               // The refresh comes first so the new row exists when the controller
                               // scrolls, which gets told whether the message came from history
                               // and whether the head was removed.
                               notifyDataSetChanged();
                               _controller.scrollList(chatMessage.isHistory, removedItem);
                           }
                       });
        }
    }

    /**
     * Clears the list on the controller's handler.
     */
    @Override
    public void clear()
    {
        // Also empties the packet-ID cache so history can be added again; runnables posted earlier
        // still run before this one.
        _controller.getHandler().post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _chatItems.clear();
                        _packetIdCache.clear();
                        notifyDataSetChanged();
                    }
                }
        );
    }

    public void showBanned()
    {
        // Replaces every row with one system entry holding the notice below. The packet-ID cache
        // is kept, so history already seen is still skipped, and later messages are appended after
        // the notice.
        _controller.getHandler().post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _chatItems.clear();
                        String banned =
                                "<font size='+1' color='#FFFF00'>You have been banned from this chat room. Visit your Pridevia inbox for more information.</font>";
                        _chatItems.add(
                                new ChatMessageListEntry(
                                        _controller,
                                        banned
                                )
                        );
                        notifyDataSetChanged();
                    }
                }
        );
    }
}
