/*
 * Shows every emoticon in one scrolling list with one cell per entry. Each cell is drawn from its
 * image file in the controller's emoticon directory at the entry's width and height. Tapping a
 * cell passes its emoticon to the controller's insertEmoticon. The list is static and refilled in
 * place by setEmoticonList, so all instances share it.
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

public class EmoticonListAdapter extends BaseAdapter {
    private static final String TAG = "EmoticonListAdapter";

    /**
     * Static, so it is separate from the grid adapter's list but shared by every instance of this
     * adapter.
     */
    private static final List<EmoticonsArrayEntry> emoticonList = new ArrayList<EmoticonsArrayEntry>();

    private final PrideviaChatController _controller;

    public EmoticonListAdapter( PrideviaChatController controller ) {
        _controller = controller;
    }

    @Override
    public int getCount() {
        return emoticonList.size();
    }

    @Override
    public Object getItem( int position ) {
        return emoticonList.get( position );
    }

    @Override
    public long getItemId( int position ) {
        // All items share id 0; stable ids are not declared, and BaseAdapter's default is false.
        return 0;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        EmoticonsArrayEntry emoticonEntry = emoticonList.get( position );

        View view = convertView;
        ViewHolder holder;
        // Inflates and attaches a holder only for new cells; recycled cells reuse theirs.
        if ( null == view ) {
            view = ((Activity) _controller.getContext()).getLayoutInflater().inflate( R.layout.emoticon_list_item, null, true );
            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById( R.id.emoticonImage );
            view.setTag( holder );
        } else {
            holder = (ViewHolder)view.getTag();
        }
        
        // The bitmap is decoded from the file on every bind, not cached.
        Drawable d = new BitmapDrawable( _controller.getEmoticonDir().getAbsolutePath() + "/" + emoticonEntry.img );
        d.setBounds( 0, 0, emoticonEntry.w, emoticonEntry.h );
        holder.imageView.setImageDrawable( d );
        // Replaced on each bind, so a recycled cell inserts the emoticon it now shows.
        holder.imageView.setOnClickListener( new EmoticonClick( emoticonEntry ) );

        return view;
    }

    /**
     * Refills the shared list in place and refreshes this adapter; other instances see the new
     * contents the next time they build a cell.
     */
    public void setEmoticonList( List<EmoticonsArrayEntry> list ) {
        emoticonList.clear();
        emoticonList.addAll( list );
        notifyDataSetChanged();
    }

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
