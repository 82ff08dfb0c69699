/*
 * Backs an expandable list in which each group is a genre and each child is one of its stations,
 * paired with that station's on-air track. Genres are held in a TreeMap ordered by the
 * default-locale Collator, so group position N is the Nth genre in collation order, and getGroup
 * walks the entry set to find it. updateGenres replaces all data but does not itself call
 * notifyDataSetChanged.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.android.core.api.Track;
import com.pridevia.radio.R;

import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GenresListAdapter extends BaseExpandableListAdapter {

	// this is a treemap because we want the genres map sorted
	private TreeMap<String, List<PrideviaStation>> genresMap = new TreeMap<String, List<PrideviaStation>>(Collator.getInstance());
	/**
	 * Maps a station to its on-air track. A station with no entry gets a null track in getChild.
	 */
	private Map<PrideviaStation, Track> stationOnAirMap = new HashMap<PrideviaStation, Track>();

	private final Context context;

	public GenresListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new entry on every call. An out-of-range group position makes getGroup return null,
	 * and this line then throws a NullPointerException.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		Map.Entry<String, List<PrideviaStation>> genre = (Map.Entry<String, List<PrideviaStation>>) getGroup(groupPosition);
		PrideviaStation station = genre.getValue().get(childPosition);
		StationTunerListEntry stationInfo = new StationTunerListEntry(station,
				stationOnAirMap.get(station));

		return stationInfo;
	}

	/**
	 * Ids are plain positions, which matches hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TunerItemHolder holder;
		View rowView = convertView;
		// A new row is inflated only when none is recycled. The holder set as the tag caches the
		// row's views for reuse.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.tuner_list_item, null);
			holder = new TunerItemHolder(rowView, context);
			rowView.setTag(holder);
		} else {
			holder = (TunerItemHolder) rowView.getTag();
		}
		StationTunerListEntry stationInfo = (StationTunerListEntry) getChild(groupPosition, childPosition);
		holder.populate(stationInfo);
		return rowView;
	}

	public int getChildrenCount(int groupPosition) {
		Map.Entry<String, List<PrideviaStation>> genre = (Map.Entry<String, List<PrideviaStation>>) getGroup(groupPosition);
		return genre.getValue().size();
	}

	/**
	 * Linear walk, so each call costs the genre count. For example, with genres {Jazz, Pop, Rock},
	 * position 2 returns Rock on the third step, and any position past the end returns null.
	 */
	public Object getGroup(int groupPosition) {
		int i = 0;
		Map.Entry<String, List<PrideviaStation>> entry = null;
		Set<Map.Entry<String, List<PrideviaStation>>> entries = genresMap.entrySet();
		Iterator<Map.Entry<String, List<PrideviaStation>>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			if (i == groupPosition) {
				return entry;
			}
			i++;

		}
		return null;
	}

	public int getGroupCount() {
		return genresMap.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The group row is inflated anew on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.genres_list_item, null);
		TextView label = (TextView) rowView.findViewById(R.id.genreLabel);
		ImageView indicator = (ImageView) rowView
				.findViewById(R.id.genreIndicator);
		if (isExpanded) {
			indicator.setImageResource(R.drawable.genres_arrow_indicator_down);
		} else {
			indicator.setImageResource(R.drawable.genres_arrow_indicator_right);
		}
		Map.Entry<String, List<PrideviaStation>> entry = (Map.Entry<String, List<PrideviaStation>>) getGroup(groupPosition);
		// Falls back to "undefined" when the position has no genre.
		String genreName = entry == null ? "undefined" : entry.getKey();
		label.setText(genreName);

		return rowView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The genres and the on-air map are both replaced entirely, so a genre that an update no
	 * longer has goes with its stations.
	 */
	public void updateGenres(StationTunerTabActivity.PrideviaTunerState prideviaTunerState) {
		genresMap.clear();
		// putAll copies the entries into the collator-ordered map, so they are sorted again
		// whatever order the source used. The on-air map, by contrast, keeps a reference to the
		// caller's map.
		genresMap.putAll(prideviaTunerState.getGenreMap());
		stationOnAirMap = prideviaTunerState.getStationMap();

	}
}
