package com.pridevia.android.core;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pridevia.android.core.api.Track;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows one group row per station. Groups never have children.
 */
@SuppressWarnings("unused")
public class StationTunerListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "StationTunerListAdapter";
	protected final Context context;
	private final ImageLoader imageLoader;
	private List<StationTunerListEntry> stationList;
	public static int flag=0;
	private Handler handler = new Handler();
	
	
	public StationTunerListAdapter(final Context context) {
		super();
		this.context = context;
		imageLoader = ImageLoader.get(context);
		stationList = new ArrayList<StationTunerListEntry>();
	}

	public StationTunerListAdapter(final Context context, final List<StationTunerListEntry> stationList) {
		this(context);

		// The caller's list is kept by reference, so later changes the caller makes to it appear
		// in this adapter.
		this.stationList = stationList;
	}

	public List<StationTunerListEntry> getStationList() {
		return stationList;
	}

	/**
	 * Set the station list
	 *
	 * @param stationList - the stations to display in the view
	 */
	public void setStationList(final List<StationTunerListEntry> stationList) {
		final Set<String> identities = new HashSet<String>();

		// With equal sizes only identities are compared. When every current identity is also in
		// the new list, the current entry objects and their on-air tracks are kept even if the
		// order differs.
		if (stationList.size() == this.stationList.size()) {
			// check the list for any differences from the station list we already have
			for (final StationTunerListEntry s : stationList) {
				identities.add(s.getStation().getIdentity());
			}

			boolean equals = true;

			for (final StationTunerListEntry s : this.stationList) {
				if (!identities.contains(s.getStation().getIdentity())) {
					equals = false;
					break;
				}
			}

			// if the lists aren't equal replace it. this is much less disruptive than actually loading a new list of station tuner objects
			if (!equals) {
				this.stationList = stationList;
			}

			// notify change set
			this.notifyDataSetChanged();
		} else {
			// if not equal size, slam it
			this.stationList = stationList;
			// A size change invalidates the data set instead of just reporting a change.
			this.notifyDataSetInvalidated();
		}
	}

	/**
	 * Set a list of stations to the internal station list in tuner list entries
	 *
	 * @param stationList - the stations as pridevia station objects
	 */
	public void setStationListFromPrideviaStations(final List<PrideviaStation> stationList) {
		final List<StationTunerListEntry> sList = new ArrayList<StationTunerListEntry>();

		for (final PrideviaStation s : stationList) {
			// New entries start with no on-air track.
			sList.add(new StationTunerListEntry(s, null));
		}

		this.setStationList(sList);
	}

	/**
	 * Update the station list with the given stations
	 *
	 * @param stationList
	 */
	public void onUpdateAllStationList(final List<PrideviaStation> stationList) {
		// This method never notifies the view. Matching entries are updated in place; a station
		// that is not listed yet means the set changed, and the incoming list replaces it all.
		if (stationList.size() != this.stationList.size()) {
			// size is different slam them in
			this.setStationListFromPrideviaStations(stationList);
		} else {
			// compare station to the one in the list
			for (final PrideviaStation s : stationList) {
				boolean foundStation = false;

				for (final StationTunerListEntry entry : this.stationList) {
					if (s.getIdentity().equals(entry.getStation().getIdentity())) {
						foundStation = true;
						// we're going to operate on the object itself, rather than an index.
						entry.getStation().setFavorited(s.isFavorited());
						entry.getStation().setBroadcasting(s.isBroadcasting());
						entry.getStation().setNumUsersOnline(s.getNumUsersOnline());
						break;
					}
				}

				if (!foundStation) {
					this.setStationListFromPrideviaStations(stationList);
					break;
				}
			}
		}
	}

	public void sort()
	{
		// sort by number of users online, descending
		Collections.sort(stationList,new Comparator<StationTunerListEntry>() {

			@Override
			public int compare(StationTunerListEntry object1, StationTunerListEntry object2) {
			
				// Sorts descending by users online, so counts 3, 10, 3 become 10, 3, 3. Ties
				// return 0, and Collections.sort is stable, so equal counts keep their relative
				// order.
				return (object1.getStation().getNumUsersOnline() == object2.getStation().getNumUsersOnline())?0:((object1.getStation().getNumUsersOnline()<object2.getStation().getNumUsersOnline())?1:-1);
			}
		});
		
	}
	/**
	 * Update the on air track status
	 *
	 * @param trackByStation
	 */
	public void onUpdateOnAirTracks(final Map<PrideviaStation, Track> trackByStation) {
		for (final StationTunerListEntry entry : this.stationList) {
			// we're going to operate on the object itself, rather than an index.
			final Track track = trackByStation.get(entry.getStation());
			entry.setOnAirTrack(track);
		}
	}
	
	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		return null;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	public static class TunerChildViewHolder {

		Integer groupPosition = null;

		public TunerChildViewHolder(final View v) {
		}

		public void populate(final PrideviaStation s) {
		}

		public Integer getGroupPosition() {
			return groupPosition;
		}

		public void setGroupPosition(final Integer groupPosition) {
			this.groupPosition = groupPosition;
		}
	}

	/**
	 * No child view is created
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
		return null;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		// Always 0, which keeps getChild and getChildView from being asked for a child.
		return 0;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return this.getStationList().size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
		View rowView = convertView;
		// Recycled rows are assumed to come from this method, so their tag is a TunerItemHolder.
		final StationTunerListEntry stationEntry = this.getStationList().get(groupPosition);
		{
			if (rowView == null) {
				final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.tuner_list_item, null);
				final TunerItemHolder holder = new TunerItemHolder(rowView, this.context);
				rowView.setTag(holder);
				holder.populate(stationEntry);
			} 
			else
			{
				final TunerItemHolder holder = (TunerItemHolder) rowView.getTag();
				holder.populate(stationEntry);
			}
		}
		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which change when the list is sorted or replaced.
		return false;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return false;
	}
	
}
