/*
 * Shows a fixed list of tracks in an expandable list, with optional album title rows between them.
 * setTracks builds a flat list that mixes String album titles and TrackListEntry tracks, then
 * posts it to the handler, which swaps it in and notifies the adapter. The adapter turns each list
 * item into a group: a title row with no children, or a track row with one child, the expanded
 * row. While entries is null, the list shows one loading-indicator group with no children.
 */
package com.pridevia.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaPanel;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.Track;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller for a fixed track list, optionally grouped by album.
 */
public class LimitedTrackListController extends AbstractTrackListController {

    final BaseExpandableListAdapter listAdapter = new BaseExpandableListAdapter() {

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // With no data, getGroupCount reports 1, so this single indicator row is all that is
            // drawn; it is inflated fresh and never recycled.
            if (entries == null) {
                convertView = inflater.inflate(R.layout.favorites_load_more_indicator, null);
            } else {
                Object item = entries.get(groupPosition);

                // Album titles are inflated anew each time instead of reusing convertView; being
                // clickable, the row takes the tap itself rather than expanding.
                if (item instanceof String) {
                    convertView = inflater.inflate(R.layout.track_list_album_header_layout, null, true);
                    convertView.setClickable(true);
                    TextView label = (TextView) convertView.findViewById(R.id.searchTracksAlbumTitle);
                    label.setText((String) item);
                } else {
                    TrackViewHolder viewHolder = null;
                    // A recycled view may come from a title or indicator row, which carries no
                    // tag, so a null tag forces a new track layout.
                    if (convertView != null) {
                        viewHolder = (TrackViewHolder) convertView.getTag();
                    }

                    if (viewHolder == null) {
                        convertView = inflater.inflate(R.layout.candidate_list_item, null, true);

                        viewHolder = new TrackViewHolder(trackActionListener, imageLoader, convertView, null);
                        convertView.setTag(viewHolder);
                    }

                    // bound the data to the view
                    viewHolder.populate((TrackListEntry) item, PrideviaUserProperties.getInstance().getCurrentStationIdentity(), groupPosition, false);
                }
            }
            return convertView;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return entries == null ? 1 : entries.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return entries == null ? null : entries.get(groupPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only track rows can expand, so the cast in getChildView never sees an album title.
            return entries != null && entries.get(groupPosition) instanceof TrackListEntry ? 1 : 0; // TODO we might feed the selected track here
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // With no entries the list has no children to ask for; the view passed in is returned
            // as it is.
            if (entries != null) {

                TrackListEntry item = (TrackListEntry) entries.get(groupPosition);

                ExpandedTrackViewHolder viewHolder = null;
                if (convertView != null) {
                    viewHolder = (ExpandedTrackViewHolder) convertView.getTag();
                }

                if (viewHolder == null) {
                    convertView = inflater.inflate(R.layout.expanded_item, null, false);

                    viewHolder = new ExpandedTrackViewHolder(convertView, trackActionListener, null);
                    convertView.setTag(viewHolder);
                }

                // bound the data to the view
                viewHolder.populate(item, PrideviaUserProperties.getInstance().getCurrentStationIdentity(), groupPosition);
            }
            return convertView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Each group has at most one child, so the group position alone identifies it.
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return entries == null ? null : entries.get(groupPosition);
        }
    };

    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    /** Entries: album titles (String) and tracks (TrackListEntry) */
    protected List<Object> entries;

    /**
     * Default constructor
     * @param context The context
     * @param rootView The root view
     * @param panel The panel
     */
    public LimitedTrackListController(Context context, View rootView, PrideviaPanel panel) {
        super(context, rootView, panel);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.get(context);

        // Starts in the loading state until setTracks delivers data.
        entries = null;

        resultsList.setAdapter(listAdapter);

    }

    /**
     * With showAlbums, a title is inserted whenever a track's album differs from the last title
     * added. For example, tracks with albums X, X, Y, null, Y give [X, t1, t2, Y, t3, t4, t5]: a
     * null album adds no title and keeps Y current, so t5 gets no new header.
     */
    public void setTracks(final List<Track> tracks, boolean showAlbums) {
        // tracks must not be null; the size is a lower bound, titles add to it.
        final List<Object> newEntries = new ArrayList<Object>(tracks.size());
        String currentAlbum = null;
        for (Track t : tracks) {
            if (showAlbums) {
                // add virtual entries for album grouping
                if (t.album != null && (currentAlbum == null || !currentAlbum.equals(t.album))) {
                    currentAlbum = t.album;
                    newEntries.add(currentAlbum);
                }
            }

            newEntries.add(TrackListEntry.fromTrack(t, trackDataCache));
        }

        // The new list is built here but only assigned on the handler's thread together with the
        // notification, so the adapter never sees a list change without being told.
        handler.post(new Runnable() {
            /**
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                entries = newEntries;
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns to the single loading row; unlike setTracks this does not post, so it runs on the
     * caller's thread.
     */
    public void reset() {
        entries = null;
        listAdapter.notifyDataSetChanged();
    }


}
