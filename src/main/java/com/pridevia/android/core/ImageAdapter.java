/*
 * Supplies a fixed array of drawable resources as image views, one per position. Rows are reused
 * through ImageViewHolder, and both the item and the id are the position itself.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pridevia.radio.R;

public class ImageAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

    public ImageAdapter(Context context) {
    	this.context = context;
    	inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Thirteen entries, some of them repeated drawables.
        return mImageIds.length;
    }

    public Object getItem(int position) {
        // Returns the position, not the resource id.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	ImageViewHolder holder;
		View rowView = convertView;
		// Inflates a row only when none is recycled. The holder caches the ImageView lookup so
		// reused rows skip findViewById.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.favorites_gallery_image, null);
			holder = new ImageViewHolder(rowView);
			rowView.setTag(holder);
		} else {
			holder = (ImageViewHolder) rowView.getTag();
		}
		holder.populate(
				mImageIds[position]
				);
		return rowView;
    }

    // references to our images
    private Integer[] mImageIds = { 
            R.drawable.full_rocks_bonus_2,
            R.drawable.full_sucks_3, 
            R.drawable.full_rocks_bonus_3, 
            R.drawable.full_rocks_1, 
            R.drawable.full_rocks_bonus_1,
            R.drawable.full_rocks_bonus_2,
            R.drawable.full_rocks_bonus_3, 
            R.drawable.full_rocks_1,
            R.drawable.full_rocks_bonus_2,
            R.drawable.full_sucks_3,
            R.drawable.full_rocks_bonus_3, 
            R.drawable.full_rocks_1, 
            R.drawable.full_rocks_bonus_1,
            };
    
    /**
     * Static so it holds no reference to the adapter, and it keeps one ImageView per row.
     */
    public static class ImageViewHolder {
    	
		private ImageView image;
		
		public ImageViewHolder(View _rowView) {
			image = (ImageView) _rowView.findViewById(R.id.image);
		}

		public void populate(int imageResource) {
			image.setImageResource(imageResource);
		}
	}
}
