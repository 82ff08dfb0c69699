/*
 * Methods a track list display implements: data-change notice, update permission check,
 * window-head advance.
 */
package com.pridevia.tracklist;

public interface TrackListView {
	public void onDataChanged();
	public boolean isUpdateAllowed();
	public void onVirtualWindowHeadMoved(int virtualHeadAdvance);
}
