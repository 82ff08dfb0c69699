/*
 * Feeds one page of a grid of emoticons: each page shows EMOTICONS_PER_PAGE cells starting at an
 * index kept in the grid's tag, so several grids can page through one list. Cells past the end of
 * the list get a blank view. The list is static, so every instance shares it and setEmoticonList
 * refills it in place. A tapped cell passes its emoticon to the controller's insertEmoticon.
 */
package com.pridevia.android.chat;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pridevia.android.chat.EmoticonsJson.EmoticonsArrayEntry;
import com.pridevia.controllers.PrideviaChatController;
import com.pridevia.radio.R;

import java.util.ArrayList;
import java.util.List;

public class EmoticonGridAdapter extends BaseAdapter {
    private static final String TAG = "EmoticonGridAdapter";

    public static final int EMOTICONS_PER_PAGE = 20;
    
    /**
     * The size given is only the initial capacity; the list grows to hold any number of emoticons.
     */
    private static final List<EmoticonsArrayEntry> emoticonList = new ArrayList<EmoticonsArrayEntry>( EMOTICONS_PER_PAGE );

    private final PrideviaChatController _controller;

    public EmoticonGridAdapter( PrideviaChatController controller ) {
        _controller = controller;
    }

    /**
     * Always a full page, even on the last page, so the grid keeps its size; the extra cells are
     * blanks from getView.
     */
    @Override
    public int getCount() {
        return EMOTICONS_PER_PAGE;
    }

    @Override
    public Object getItem( int position ) {
        return emoticonList.get( position );
    }

    @Override
    public long getItemId( int position ) {
        return 0;
    }

    @Override
    public View getView( int position, View convertView, final ViewGroup parent ) {
        // the parent's tag holds the index of the first emoticon on this page
        final int firstOnPage = ((Integer)parent.getTag()).intValue();
        // Example: on the page starting at 20, position 3 shows emoticon 23; with only 22
        // emoticons that cell gets a blank view.
        final int emoticonIndex = position + firstOnPage;
        if( emoticonIndex < emoticonList.size() ) {
            if (convertView == null || convertView.getTag() != null) {
                EmoticonsArrayEntry emoticonEntry = emoticonList.get( emoticonIndex );

                View view = convertView;
                if ( null == view )
                    view = ((Activity) _controller.getContext()).getLayoutInflater().inflate(R.layout.emoticon_list_item, null, true);
                
                ViewHolder holder = (ViewHolder) view.getTag();
                // A reused view that carries no holder gets one here.
                if ( null == holder || null == holder.imageView ) {
                    holder = new ViewHolder();
                    holder.imageView = (ImageView) view.findViewById(R.id.emoticonImage);
                    view.setTag(holder);
                }
                
                // Decodes the entry's file from the controller's emoticon directory on every bind
                // and sizes it to the entry's width and height.
                Drawable d = new BitmapDrawable(_controller.getEmoticonDir().getAbsolutePath() + "/" + emoticonEntry.img);
                d.setBounds(0, 0, emoticonEntry.w, emoticonEntry.h);
                holder.imageView.setImageDrawable(d);
                // The listener is replaced on each bind, so a reused cell inserts the emoticon it
                // shows now.
                holder.imageView.setOnClickListener( new EmoticonClick( emoticonEntry ) );
                convertView = view;
            } else {
                // a recycled blank filler cannot show an emoticon: a new cell takes its place
                convertView = getView( position, null, parent );
            }
        }
        else {
            // A plain View with no tag, which the check above refuses to reuse for an emoticon.
            convertView = new View( _controller.getContext() );
        }

        return convertView;
    }

    /**
     * Replaces the shared list for every instance but refreshes only this adapter.
     */
    public void setEmoticonList( List<EmoticonsArrayEntry> list ) {
        emoticonList.clear();
        emoticonList.addAll( list );
        notifyDataSetChanged();
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public List<EmoticonsArrayEntry> getEmoticonList() {
        return emoticonList;
    }

    private class EmoticonClick implements View.OnClickListener {
        EmoticonsArrayEntry _emoticonEntry;

        public EmoticonClick(EmoticonsArrayEntry emoticonEntry) {
            _emoticonEntry = emoticonEntry;
        }

        @Override
        public void onClick(View v) {
            _controller.insertEmoticon( _emoticonEntry );
        }
    }

    static class ViewHolder {
        public ImageView imageView;
    }
}
