/*
 * Adapter for an expandable list that shows a sliding window over a long, paged list of tracks:
 * pages are fetched on demand from a PageDataSource, and pages that fall outside the cache are
 * dropped. List positions map, in order, to an optional head progress row, the cached tracks (with
 * a divider after the short first page while page 0 is cached), and an optional tail progress row;
 * each track group has one child, an expanded view of the same track. Fetch results reach the
 * inner PageDataSink and are posted to the Handler. There they are buffered until no request is
 * pending, then merged into the window by pageReceivedImpl, which reports how many rows moved at
 * the head so the TrackListView can keep its place. Local changes reported through the
 * TrackActionCallback methods hold back page updates requested before them and, after a delay,
 * trigger a refetch of every cached page.
 */
package com.pridevia.tracklist;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pridevia.android.core.PrideviaActivityExtension;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.CancelableRequest;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * General purpose logic to manage "infinite" amounts of TrackList-style entries.
 * Data is served on demand through DataSource/Sink support and forgotten
 * once we scroll past it.
 * <p>
 * This is designed for use in a virtual window fashion.
 * <p>
 * It is also the callback for local changes made through the actions
 * taken on each track.
 */
public class TrackListAdapter extends BaseExpandableListAdapter implements
        TrackActionCallback {
    /**
     * View types returned by getGroupType and handled by getGroupView; featured tracks get their
     * own layout, and rows that are not tracks report the unknown type.
     */
    private static final int TRACK_TYPE_NORMAL = 0;
    private static final int TRACK_TYPE_FEATURED = 1;
    private static final int TRACK_TYPE_UNKNOWN = 2;
    private static final int NUM_ITEM_TYPES = 2;

    private static final String TAG = TrackListAdapter.class.getSimpleName();
    /**
     * Sentinels returned by getEntry for positions before the first cached page or past the last
     * cached track; callers compare them by identity, so they must never be placed in a page.
     */
    private static final TrackListEntry invalidEntry_head = new TrackListEntry(null);
    private static final TrackListEntry invalidEntry_tail = new TrackListEntry(null);

    public interface PageDataSource {
        public CancelableRequest fetchPage(int pageNum, PageDataSink sink, long requestTimestamp);
    }

    public interface PageDataSink {
        public void receivedPage(int pageNum, int totalLength, List<TrackListEntry> entries, CancelableRequest request, long requestTimestamp);
        public void error(CancelableRequest request, long requestTimestamp);
    }

    private final Context context;
    private final Handler handler;
    private PageDataSource dataSource;
    private final ImageLoader imageLoader;
    /**
     * Number of tracks in each page other than a short page 0; page numbers and absolute indexes
     * are derived from it.
     */
    private final int pageSize;
    private final int numPagesToCache;
    private final int numPagesToBuffer;
    /**
     * When positive, page 0 holds only this many tracks, page n starts at absolute index
     * specialFirstPageLength + (n - 1) * pageSize, and a divider row follows page 0 while it heads
     * the window.
     */
    private final int specialFirstPageLength;
    /**
     * Contiguous cached pages in page-number order, the first being page pageNumberOffset; the
     * index arithmetic assumes every page but the last (and a short page 0) is full.
     */
    private LinkedList<PageListEntry> pages;
    /**
     * Latest copy of page 0, kept even after it leaves the window so forceToPage0 can show it
     * without a fetch.
     */
    private PageListEntry firstPage;
    /**
     * Responses held until no request is pending, then applied together in arrival order.
     */
    private LinkedList<PageListEntry> delayedResponses;
    /**
     * Page number of pages.getFirst(); 0 means the window starts at the top of the list.
     */
    private int pageNumberOffset;
    /**
     * Total number of tracks reported with the pages, or -1 while unknown; no tail page is
     * requested while it is unknown because -1 never exceeds the end index.
     */
    private int realDataLength;
    /**
     * Last position from setGuessedPosition, as a track index relative to the window start with
     * progress and divider rows removed; prefetching and cache trimming are centred on its page.
     */
    private int guessedViewPosition;
    /**
     * Start time of the latest local change; responses to requests issued before it are not
     * applied to pages already cached.
     */
    private long lastLocalChangeTimestamp;
    /**
     * Local changes started but not yet completed; while above zero, updates to cached pages are
     * ignored and the delayed refresh does not run.
     */
    private int numLocalChangesInProgress;
    private final LayoutInflater inflater;
    /**
     * Whether the first and last group rows are progress indicators; recomputed whenever the
     * window moves.
     */
    private boolean showHeadProgress;
    private boolean showTailProgress;
    /**
     * Inflated once in the constructor and returned for every head progress, tail progress and
     * divider row instead of being recycled.
     */
    private final View loadMoreHeadProgress;
    private final View loadMoreTailProgress;
    private final View divider;
    /**
     * Milliseconds to wait after the last local change completes before refetching, and also the
     * minimum age of the last change for that refetch to run.
     */
    protected static final long LOCAL_CHANGE_UPDATE_DELAY = 2*1000;
    /**
     * requests waiting on their responses in order to update the local cache.
     */
    private Set<CancelableRequest> pendingRequests;
    private TrackActionListener trackActionListener;
    /**
     * Told when data changes and how far the window head moved; may be null, so every call checks
     * it.
     */
    private TrackListView trackListView;

    /**
     * pageSize must be at least 5 and pageCacheSize at least 2 + 2 * numPagesToBuffer (for example
     * 4 with one buffered page), since two pages may be visible at once plus the buffered pages on
     * each side.
     */
    public TrackListAdapter(final Context context, final Handler handler, final int pageSize,
                            final int pageCacheSize, final int numPagesToBuffer,
                            int specialFirstPageLength, boolean isReady) {
        if (5 > pageSize)
            throw new IllegalArgumentException("assert(5 > pageSize) failed. Are yu kidding? THat's too small.");
        if (((2+ numPagesToBuffer *2)) > pageCacheSize)
            throw new IllegalArgumentException("assert((2+numPagesToBuffer*2) <= pageCacheSize) failed. The view might have two pages active.");

        this.context = context;

        this.handler = handler;

        dataSource = null;
        imageLoader = ImageLoader.get(context);
        this.pageSize = pageSize;
        this.numPagesToCache = pageCacheSize;
        this.numPagesToBuffer = numPagesToBuffer;
        this.specialFirstPageLength = specialFirstPageLength;
        pages = new LinkedList<PageListEntry>();
        delayedResponses = new LinkedList<PageListEntry>();
        pendingRequests = new HashSet<CancelableRequest>();

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View progressTagHead = inflater.inflate(R.layout.favorites_load_more_indicator, null);
        loadMoreHeadProgress = progressTagHead.findViewById(R.id.favLoadMoreIndicator);
        View progressTagTail = inflater.inflate(R.layout.favorites_load_more_indicator, null);
        loadMoreTailProgress = progressTagTail.findViewById(R.id.favLoadMoreIndicator);
        this.divider = inflater.inflate(R.layout.playlist_separator_layout, null);

        // dataSource is still null here, so reset fetches nothing; the first fetch waits for a
        // later call that reaches requestMorePagesIfNeeded, such as setGuessedPosition,
        // refreshDataNow or reset.
        reset();
    }

    public void setTrackListVirtualWindowListener(TrackListView virtualWindowListener) {
        this.trackListView = virtualWindowListener;
    }

    public void setTrackActionListener(TrackActionListener trackActionListener) {
        this.trackActionListener = trackActionListener;
    }


    /**
     * Merges one fetched page into the window and returns how many data rows moved at the head:
     * positive when the first page is evicted to append, negative when a page is prepended. With
     * pageSize 10 and a full cache, appending returns 10; prepending a 10-track page 0 returns 1 -
     * 10 = -9. It is only called from the runnables that dataSink posts to the handler.
     */
    private int pageReceivedImpl(int pageNum, int totalLength, List<TrackListEntry> entries, long requestTimestamp) {
        boolean changesToView = false;
        int pageHeadAdjustment = 0;

        /**
         * Note: this if-block fires before we add new data to our
         * cache, since it might change the realDataLength.
         */
        if (0 <= totalLength) {
            if (0 > realDataLength) {
                realDataLength = totalLength;
                changesToView = true;
            } else if (realDataLength != totalLength) {
                Log.i(TAG, "real data length changed from " + realDataLength
                        + " to " + totalLength);
                // When the total shrank, pages are dropped from the tail until the cached end no
                // longer passes it; with pageSize 10, offset 0, three full pages and a new total
                // of 15, the end goes 30, then 20 (both dropped), then 10, where the loop stops.
                if (totalLength < realDataLength) {
                    int currentEndIndex;
                    do {
                        currentEndIndex = pageNumberOffset * pageSize
                                + (pages.size() > 0 ? (pages.getLast().data.size() + (pages
                                .size() - 1) * pageSize) : 0);
                        // A short page 0 leaves pageSize - specialFirstPageLength slots empty, so
                        // they are subtracted, as in getCurrentEndIndex.
                        currentEndIndex = currentEndIndex - (specialFirstPageLength > 0 ? (pageSize - specialFirstPageLength) : 0);
                        // We can't use realDataLength (before we change it
                        // yet)because we might be several step back (or forward)
                        // from our real data
                        if (currentEndIndex > totalLength) {
                            // With no pages left the offset steps back instead, which still lowers
                            // the computed end so the loop can finish.
                            if (pages.size() > 0)
                                pages.removeLast();
                            else
                                pageNumberOffset--;
                            changesToView = true;
                        }
                    } while ((currentEndIndex > totalLength));
                }
                realDataLength = totalLength;
            }
        }

        PageListEntry newEntry = null;

        // An empty page never changes the window, even when it is the next page in line.
        if (0 == entries.size())
            Log.e(TAG, "Ignoring empty response for pageIndex: " + pageNum
                    + " pageNumberOffset: " + pageNumberOffset + " pages.size(): "
                    + pages.size());
        else if (pageNum == 0 && pageNumberOffset > 1)
            // page 0, refetched from outside the window, only renews firstPage
            firstPage = new PageListEntry(entries, requestTimestamp);
        else if (pageNum < pageNumberOffset - 1 && !(pageNum == 0 && pageNumberOffset <= 1))
            Log.e(TAG, "Ignoring response for pageIndex: " + pageNum
                    + " pageNumberOffset: " + pageNumberOffset + " pages.size(): "
                    + pages.size());
        else if (pageNum == pageNumberOffset - 1) {
            // right before the existing pages
            if (pages.size() >= numPagesToCache) {
                // When the cache is full and page 0 is prepended at offset 1, nothing is evicted,
                // so the window grows by one page.
                if (pageNum == 0 && pageNumberOffset == 1 ) {//this should never happen
                    Log.e(TAG, "Received 'page 0' pageNumberOffset: " + pageNumberOffset + " pages.size(): " + pages.size());
                }
                else {
                    pages.removeLast();
                }
            }
            // we add to the front
            newEntry = new PageListEntry(entries, requestTimestamp);
            // Prepending shifts every cached track down; pageHeadAdjustment below reports that
            // shift.
            pages.addFirst(newEntry);
            pageNumberOffset--;

            // the head progress row goes away once page 0 is loaded
            pageHeadAdjustment = (pageNumberOffset == 0 ? 1 : 0)
                    - entries.size();

            changesToView = true;
        } else if (pageNum < pageNumberOffset + pages.size()) {
            // modifying an existing page
            if (hasPendingChangesSince(requestTimestamp)) {
                // A request that started before or during a local change could undo that change on
                // screen, so the cached page is left as is; the delayed refresh refetches it
                // afterwards.
                Log.i(TAG, "ignoring response for page " + pageNum + " requestTimestamp: " + requestTimestamp + " because of pending local changes from: " + lastLocalChangeTimestamp);
            } else {
                // pageNum - pageNumberOffset is the page's place in the list; page 5 at offset 3
                // is pages.get(2).
                newEntry = pages.get(pageNum - pageNumberOffset);
                newEntry.update(entries, requestTimestamp);
            }
            // Set even when the response is ignored, so the progress flags are recomputed and the
            // next fetch is still requested.
            changesToView = true;
        } else if (pageNum == pageNumberOffset + pages.size()) {
            // right after the exisitng pages
            if (pages.size() >= numPagesToCache) {
                // Evicting the first page moves every row up by its size, which is returned so the
                // view can compensate.
                PageListEntry removedPage = pages.removeFirst();
                pageHeadAdjustment = removedPage.data.size();
                pageNumberOffset++;
            }
            newEntry = new PageListEntry(entries, requestTimestamp);
            pages.addLast(newEntry);
            changesToView = true;
        } else {
            Log.e(TAG, "Ignoring response for pageIndex: " + pageNum
                    + " pageNumberOffset: " + pageNumberOffset + " pages.size(): "
                    + pages.size());
        }

        // Only a page that entered the window or was updated replaces firstPage; an ignored
        // in-window update keeps the previous copy.
        if(pageNum == 0 && newEntry != null) {
            firstPage = newEntry;
        }

        if (changesToView) {
            showHeadProgress = (pageNumberOffset > 0);
            // The tail indicator stays while the total is unknown or tracks remain past the cached
            // end.
            showTailProgress = (0 > realDataLength || getCurrentEndIndex() < realDataLength);

            Log.v(TAG, "recieved pageIndex: " + pageNum
                    + " requestTimestamp: " + requestTimestamp + " new size: " + pages.size() + " pageNumberOffset: " + pageNumberOffset);

            // Requesting the next fetch here keeps the window filling toward the buffered bounds
            // after each response.
            requestMorePagesIfNeeded();
        }

        return pageHeadAdjustment;
    }

    /**
     * True while any local change is unfinished, or when the request was issued before the latest
     * local change began.
     */
    private boolean hasPendingChangesSince(long requestTimestamp) {
        return (numLocalChangesInProgress > 0) || (requestTimestamp < lastLocalChangeTimestamp);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children carry no data object; getChildView finds the track from the group position.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child shares its group's id, which follows the track identity.
        return getGroupId(groupPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Maps the group position to a window track index: one less behind the head progress row,
        // and one less again past the divider while page 0 heads the window; with special length 3
        // and no head row, group 5 reads track 4.
        int posIgnoreFiller = groupPosition;
        if (showHeadProgress) {
            posIgnoreFiller--;
        }
        if (0 < specialFirstPageLength && posIgnoreFiller > specialFirstPageLength && pageNumberOffset == 0) {
            posIgnoreFiller--;
        }

        TrackListEntry entry = getEntry(posIgnoreFiller);

        ExpandedTrackViewHolder viewHolder = null;
        if (null != convertView)
            viewHolder = (ExpandedTrackViewHolder) convertView.getTag();
        View rowView = convertView;
        if (null == viewHolder) {
            // A new expanded row is inflated only when the recycled view carries no holder; the
            // holder is stored as the view tag for reuse.
            convertView = inflater.inflate(R.layout.expanded_item, null, false);
            viewHolder = new ExpandedTrackViewHolder(convertView, trackActionListener, this);
            rowView = convertView;
            rowView.setTag(viewHolder);
        }

        viewHolder.populate(entry, PrideviaUserProperties.getInstance().getCurrentStationIdentity(), groupPosition);
        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only track rows have a child; the head progress row, the divider and rows past the
        // cached data report none, so expanding them shows nothing.
        int ret = 0;
        if(showHeadProgress) {
            groupPosition--;
        }
        if(groupPosition == -1) {
            return ret;
        }
        else {
            if (0 < specialFirstPageLength && pageNumberOffset == 0) {
                if (groupPosition == specialFirstPageLength) {
                    return ret;
                } else if (groupPosition > specialFirstPageLength) {
                    groupPosition--;
                }
            }

            if (groupPosition < getCurrentDataLength()) {
                ret = 1;
            }
        }
        return ret;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the progress or divider View itself for filler rows and the TrackListEntry for
        // track rows; getGroupType relies on that difference.
        int posIgnoreFiller = groupPosition;
        if (showHeadProgress) {
            posIgnoreFiller--;
        }
        if (posIgnoreFiller == -1) {
            return loadMoreHeadProgress;
        } else {
            if (0 < specialFirstPageLength && pageNumberOffset == 0) {
                if (posIgnoreFiller == specialFirstPageLength) {
                    return divider;
                } else if (posIgnoreFiller > specialFirstPageLength) {
                    posIgnoreFiller--;
                }
            }

            return (posIgnoreFiller < getCurrentDataLength() ? getEntry(posIgnoreFiller) : loadMoreTailProgress);
        }
    }

    @Override
    public int getGroupCount() {
        // The divider counts only while page 0 is cached at the head; pages of 3, 10 and 7 tracks
        // with no head row and a tail row give 20 + 0 + 1 + 1 = 22 groups.
        int specialPagesOffset = (0 < specialFirstPageLength  && pages.size() > 0 && pageNumberOffset == 0) ? 1 : 0;
        return getCurrentDataLength() + (showHeadProgress ? 1 : 0) + (showTailProgress ? 1 : 0) + specialPagesOffset;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Filler rows get fixed negative ids: -1 for the head row, -7 for the divider, -2 for the
        // tail row and anything past the data; hasStableIds depends on these and on track
        // identities.
        long retval = -1;
        int posIgnoreFiller = groupPosition;
        if (showHeadProgress) {
            posIgnoreFiller--;
        }
        if (posIgnoreFiller == -1) {
            retval = -1;
        } else {
            if (0 < specialFirstPageLength && pageNumberOffset == 0) {
                if (posIgnoreFiller == specialFirstPageLength) {
                    return -7;
                } else if (posIgnoreFiller > specialFirstPageLength) {
                    posIgnoreFiller--;
                }
            }

            if (posIgnoreFiller < getCurrentDataLength()) {
                TrackListEntry entry = getEntry(posIgnoreFiller);
                if (entry == invalidEntry_head)
                    retval =  -1;
                else if (entry == invalidEntry_tail)
                    retval = -2;
                else
                    // ids follow the track identity, so equal entries share an id
                    retval = entry.staticData.identity.hashCode();
            } else {
                retval =  -2;
            }
        }
        return retval;
    }

    /**
     * Converts a list position into the window track index used for prefetching; the head progress
     * row is ignored, and positions at or after the divider drop by one, so with special length 3
     * the divider at 3 maps to 2 and the track at 4 maps to 3.
     */
    public void setGuessedPosition(int pos) {
        int posIgnoreFiller = pos;
        if (showHeadProgress) {
            posIgnoreFiller--;
        }
        if(posIgnoreFiller >= 0) {
            if (0 < specialFirstPageLength && pageNumberOffset == 0) {
                if(posIgnoreFiller >= specialFirstPageLength) {
                    posIgnoreFiller--;
                }
            }
            this.guessedViewPosition = posIgnoreFiller;
            // Each report may start one fetch toward the head or the tail.
            requestMorePagesIfNeeded();
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        View rowView = convertView;
        int posIgnoreFiller = groupPosition;

        if (showHeadProgress)
            posIgnoreFiller--;

        // Filler rows return the shared indicator or divider view without consulting convertView.
        if (posIgnoreFiller == -1) {
            rowView = loadMoreHeadProgress;
        } else {
            if (0 < specialFirstPageLength && pageNumberOffset == 0) {
                if (posIgnoreFiller == specialFirstPageLength) {
                    return divider;
                } else if (posIgnoreFiller > specialFirstPageLength) {
                    posIgnoreFiller--;
                }
            }

            if (posIgnoreFiller < getCurrentDataLength()) {
                TrackListEntry entry = getEntry(posIgnoreFiller);
                if (entry == invalidEntry_head) {
                    Log.w(TAG, "Why is the list requesting an index("
                            + posIgnoreFiller + ") < size? must be a threading edge case.");
                    return loadMoreHeadProgress;
                } else if (entry == invalidEntry_tail) {
                    Log.w(TAG, "Why is the list requesting an index("
                            + posIgnoreFiller + ") > size? must be a threading edge case.");
                    return loadMoreTailProgress;
                } else {
                    // The type is looked up from the unadjusted groupPosition because getGroupType
                    // repeats the filler mapping through getGroup.
                    int itemType = getGroupType(groupPosition);
                    switch(itemType) {
                        case TRACK_TYPE_NORMAL:
                            TrackViewHolder viewHolder = null;
                            if (null != convertView)
                                viewHolder = (TrackViewHolder) convertView.getTag();
                            // A recycled view is reused only when its tag holds a holder;
                            // otherwise a fresh row is inflated and tagged.
                            if (null == viewHolder) {
                                rowView = inflater.inflate(R.layout.candidate_list_item, null, true);
                                viewHolder = new TrackViewHolder(trackActionListener, imageLoader, rowView, this);
                                rowView.setTag(viewHolder);
                            }
                            // The score is hidden only for tracks on the short first page while
                            // page 0 is in the window.
                            boolean hideScore = pageNumberOffset == 0 && specialFirstPageLength > 0 && posIgnoreFiller < specialFirstPageLength;
                            viewHolder.populate(entry, PrideviaUserProperties.getInstance().getCurrentStationIdentity(), groupPosition, hideScore);
                            break;
                        case TRACK_TYPE_FEATURED:
                            FeaturedTrackViewHolder featuredTrackViewHolder = null;
                            if(convertView != null) {
                                featuredTrackViewHolder = (FeaturedTrackViewHolder)convertView.getTag();
                            }
                            if(featuredTrackViewHolder == null) {
                                rowView = inflater.inflate(R.layout.feature_track_item, null);
                                // The featured holder needs the context cast to the activity
                                // extension type, so featured rows require an adapter built with
                                // such a context.
                                featuredTrackViewHolder = new FeaturedTrackViewHolder(rowView, imageLoader, (PrideviaActivityExtension) context);
                                rowView.setTag(featuredTrackViewHolder);
                                rowView.setClickable(true);
                            }
                            featuredTrackViewHolder.populate(entry, PrideviaUserProperties.getInstance().getCurrentStationIdentity());
                            break;
                        case TRACK_TYPE_UNKNOWN:
                            break;
                    }
                }
            } else {
                return loadMoreTailProgress;
            }
        }
        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        // True holds because getGroupId derives ids from track identity or fixed filler values,
        // never from positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Only stores the source; it does not start a fetch.
     */
    public void setDatasource(PageDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * realDataLength of -1 means the total is not yet known. Pending requests are cancelled and
     * buffered responses dropped so late responses are not counted, then page 0 is requested
     * again if a data source is set.
     */
    public void reset() {
        realDataLength = -1;
        pageNumberOffset = 0;
        guessedViewPosition = 0;

        for(CancelableRequest request : pendingRequests) {
            request.cancel();
        }
        pendingRequests.clear();
        delayedResponses.clear();

        // firstPage is cleared as well, so forceToPage0 cannot restore data from before the reset.
        pages.clear();
        firstPage = null;

        lastLocalChangeTimestamp = 0;
        numLocalChangesInProgress = 0;

        showHeadProgress = false;
        // The tail indicator shows while page 0 is loading.
        showTailProgress = true;
        // With the requests just cleared and no pages cached, this fetches page 0 whenever a data
        // source is set.
        requestMorePagesIfNeeded();
        notifyDataSetChanged();
    }

    /*
     * Drops every cached page except page 0 and starts over from the top.
     */
    public void forceToPage0() {
        // Does nothing when page 0 already heads the window. Pending requests are not cancelled;
        // their responses are matched against the new offset of 0, and no new fetch starts until
        // they finish.
        if (pageNumberOffset > 0) {
            pageNumberOffset = 0;
            guessedViewPosition = 0;
            pages.clear();
            if(firstPage != null) {
                // Without a saved page 0 the window is empty, so the fetch below asks for page 0.
                pages.add(firstPage);
            }

            showHeadProgress = false;
            showTailProgress = true;
            requestMorePagesIfNeeded();
            notifyDataSetChanged();
        }
    }

    /**
     * With pageSize 10, special length 3 and page 0 in the window, index 13 is page (13 - 3) / 10
     * + 1 = 2, slot 13 - (10 + 3) = 0; once page 0 has left, index 13 is page 1, slot 3. Negative
     * indexes give the head sentinel and indexes past the last cached track give the tail
     * sentinel.
     */
    private TrackListEntry getEntry(int positionWithoutFiller) {
        int pageIndex = getPageIndex(positionWithoutFiller);
        int trackInPageIndex = positionWithoutFiller - (specialFirstPageLength != 0 && pageNumberOffset <= 0 && pageIndex != 0 ? (pageIndex - 1) * pageSize + specialFirstPageLength : pageSize * pageIndex);

        return ((pageIndex < 0) ? invalidEntry_head :
                ((pageIndex < (pages.size()) && (!(pageIndex == (pages.size() - 1)) || trackInPageIndex < pages
                        .get(pageIndex).data.size())) ? pages.get(pageIndex).data
                        .get(trackInPageIndex) : invalidEntry_tail));
    }

    /**
     * Issues at most one request, and none while any request is pending, so the window grows one
     * page per response. The head wins: the previous page is fetched when the guessed page is
     * within numPagesToBuffer of the start, otherwise the next one when more tracks exist and it
     * is near the end. With buffer 1, four pages and guessed index 35 (page 3 >= 4 - 1), page
     * offset + 4 is fetched.
     */
    private void requestMorePagesIfNeeded() {
        if (null != dataSource && pendingRequests.isEmpty()) {
            if (pages.isEmpty()) {
                CancelableRequest request = dataSource.fetchPage(0, dataSink, System.currentTimeMillis());
                pendingRequests.add(request);
                Log.v(TAG, "requesting first data page r: " + request);
            } else {
                int guessedCurrentPageIndex = getPageIndex(guessedViewPosition);

                if ((pageNumberOffset > 0) && (guessedCurrentPageIndex < numPagesToBuffer)) {
                    CancelableRequest request = dataSource.fetchPage(pageNumberOffset - 1, dataSink, System.currentTimeMillis());
                    pendingRequests.add(request);
                    Log.v(TAG, "Vpos: " + guessedViewPosition + " requesting one more page at head: " + (pageNumberOffset - 1) + " lastRequest: " + request);
                } else if ((realDataLength > getCurrentEndIndex())
                        && (guessedCurrentPageIndex >= (pages.size() - numPagesToBuffer))) {
                    CancelableRequest request = dataSource.fetchPage(pageNumberOffset + pages.size(), dataSink, System.currentTimeMillis());
                    pendingRequests.add(request);
                    Log.v(TAG, "Vpos: " + guessedViewPosition + " requesting one more page at tail: " + (pageNumberOffset + pages.size()) + " lastRequest: " + request);
                }
            }
        }
    }

    /**
     * Maps a window-relative track index to a position in pages; the short first page is taken
     * into account only while page 0 heads the window.
     */
    private int getPageIndex(final int trackIndex) {
        return (specialFirstPageLength > 0 && pageNumberOffset <= 0 ? (trackIndex < specialFirstPageLength ? 0 : (trackIndex - specialFirstPageLength) / pageSize + 1) : trackIndex / pageSize);
    }

    /**
     * Absolute index of the first cached track; offset 2, pageSize 10 and special length 3 give 3
     * + 10 = 13.
     */
    private int getCurrentDataStart() {
        return (0 < specialFirstPageLength && pageNumberOffset > 0) ? (specialFirstPageLength + (pageNumberOffset - 1) * pageSize) : pageNumberOffset * pageSize;
    }

    /**
     * Number of tracks in the window; pages of 3, 10 and 7 with a short page 0 at the head give 3
     * + 1 * 10 + 7 = 20.
     */
    private int getCurrentDataLength() {
        return (0 < specialFirstPageLength && pageNumberOffset == 0 && pages.size() > 0)
                ? (pages.getFirst().data.size() + (pages.size() == 1 ? 0 : ((pages.size() - 2) * pageSize) + pages.getLast().data.size()))
                : (pages.size() == 0 ? 0 : ((pages.size() - 1) * pageSize) + pages.getLast().data.size());
    }

    /**
     * Absolute index just past the last cached track, minus the slots page 0 lacks; offset 0,
     * pageSize 10, special length 3 and pages of 3, 10 and 7 give 2 * 10 + 7 - 7 = 20.
     */
    private int getCurrentEndIndex() {
        int endIndex = (pages.size() == 0 ? 0 : pageNumberOffset + pages.size() - 1) * pageSize + (pages.size() == 0 ? 0 : pages.getLast().data.size());
        return (0 < specialFirstPageLength) ? (endIndex - (pageSize - specialFirstPageLength)) : endIndex;
    }

    @Override
    public void onLocalChangeStarted() {
        numLocalChangesInProgress++;
        lastLocalChangeTimestamp = System.currentTimeMillis();
        Log.v(TAG, "local change started at: " + lastLocalChangeTimestamp);
    }

    /**
     * we consider local change to be complete after a specified amount delay.
     * This allows for the server (and thus our cache to see the change).
     * We do this in order to ignore any requests fired off before our change
     */
    @Override
    public void onLocalChangeCompleted() {
        // The decrement is posted so it is ordered with response handling on the handler;
        // refreshHandler rechecks the counters when it runs, so a change started during the delay
        // cancels that refresh.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //if its complete
                numLocalChangesInProgress--;
                //and we know of no other changes
                if (0 == numLocalChangesInProgress) {
                    //then lets wait for our cache to refill and then update ourselves.
                    handler.postDelayed(refreshHandler, LOCAL_CHANGE_UPDATE_DELAY);
                }
            }
        });
    }

    /**
     * Posts the same refresh used after local changes; it still returns early while requests are
     * pending, a change is in progress, or the last change began within LOCAL_CHANGE_UPDATE_DELAY.
     */
    public void refreshDataNow() {
        handler.post(refreshHandler);
    }

    /**
     *
     * we don't concern ourselves with errors
     */
    private PageDataSink dataSink = new PageDataSink() {
        @Override
        public void receivedPage(final int pageNum, final int totalLength,
                                 final List<TrackListEntry> data, final CancelableRequest request, final long requestTimestamp) {
            // The sink changes window state only inside runnables posted to the handler, one
            // response at a time.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    //if a request was specified (not null) we will tell it we got its response
                    if(request != null) {
                        pendingRequests.remove(request);
                    }

                    // Flushing waits until every pending request has answered, so a multi-page
                    // refresh is applied as one batch with one notification and one head-move
                    // report.
                    boolean flushResponses = pendingRequests.isEmpty();

                    PageListEntry pageListEntry = new PageListEntry(data, requestTimestamp);
                    // pageIndex and totalLength are set after construction because the
                    // constructor's update resets both to -1.
                    pageListEntry.pageIndex = pageNum;
                    pageListEntry.totalLength = totalLength;

                    delayedResponses.addLast(pageListEntry);

                    if(flushResponses) {
                        int totalPrepended = 0;
                        while(!delayedResponses.isEmpty()) {
                            PageListEntry pendingPageListEntry = delayedResponses.poll();
                            // Buffered pages are merged in arrival order and their head movements
                            // summed.
                            totalPrepended += pageReceivedImpl(pendingPageListEntry.pageIndex, pendingPageListEntry.totalLength, pendingPageListEntry.data, requestTimestamp);
                        }

                        if(trackListView != null) {
                            // The view hears of the change before the list is notified, and gets
                            // the summed head movement afterwards.
                            trackListView.onDataChanged();
                        }

                        notifyDataSetChanged();

                        if(totalPrepended != 0 && trackListView != null) {
                            trackListView.onVirtualWindowHeadMoved(totalPrepended);
                        }
                    }
                }
            });
        }

        @Override
        public void error(final CancelableRequest request, final long requestTimestamp) {
            // A failure releases its request and flushes buffered responses only when it was the
            // last one pending; the failed page is not retried here, and no new fetch starts
            // unless a flushed response triggers one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(request != null) {
                        pendingRequests.remove(request);
                    }

                    if(pendingRequests.isEmpty()) {
                        int totalPrepended = 0;
                        while(!delayedResponses.isEmpty()) {
                            PageListEntry pendingPageListEntry = delayedResponses.poll();
                            totalPrepended += pageReceivedImpl(pendingPageListEntry.pageIndex, pendingPageListEntry.totalLength, pendingPageListEntry.data, requestTimestamp);
                        }

                        if(trackListView != null) {
                            trackListView.onDataChanged();
                        }
                        notifyDataSetChanged();
                        if(totalPrepended != 0 && trackListView != null) {
                            trackListView.onVirtualWindowHeadMoved(totalPrepended);
                        }
                    }

                    Log.w(TAG, "ignoring request error: " + request);
                }
            });
        }
    };

    /**
     * Refetches the whole window once local changes have settled; it proceeds only with no pending
     * requests, no change in progress, and more than LOCAL_CHANGE_UPDATE_DELAY since the last
     * change began.
     */
    private Runnable refreshHandler = new Runnable() {
        @Override
        public void run() {
            //if this handler gets called after we have taken action and have not received a cleared local change
            if (pendingRequests.isEmpty() && 0 == numLocalChangesInProgress) {
                if(System.currentTimeMillis() - lastLocalChangeTimestamp <= LOCAL_CHANGE_UPDATE_DELAY) {//if this guy runs before our requests are all updated.
                    return;
                }
            } else {
                return; //if this guy runs after the number of changes > 0.
            }

            if (0 == pages.size()) { //I have no cache
                requestMorePagesIfNeeded();
            } else {
                //we want everything to be uptodate so lets load everything up to the cache size
                shrinkPageCache();
                // Every page left after trimming is requested at once; the responses stay buffered
                // until all have arrived.
                for (int i = 0; i < pages.size(); i++) {
                    CancelableRequest request = dataSource.fetchPage(pageNumberOffset + i, dataSink, System.currentTimeMillis());
                    pendingRequests.add(request);
                }
                // Page 0 outside the window is also refetched so firstPage stays current; at
                // offset 1 it comes back as the page right before the window and is prepended.
                if (pageNumberOffset > 0) {
                    CancelableRequest request = dataSource.fetchPage(0, dataSink, System.currentTimeMillis());
                    pendingRequests.add(request);
                }
            }
        }
    };

    /**
     * Trims the window to numPagesToBuffer pages on each side of the guessed page; with buffer 1,
     * six pages and guessed page 3, pages 2 to 4 are kept. It updates the offset, the progress
     * flags and guessedViewPosition, and reports the head movement.
     */
    private void shrinkPageCache() {
        int guessedCurrentPageIndex = getPageIndex(guessedViewPosition);
        // determine new bounds
        int newFirstPage = Math.max(0, guessedCurrentPageIndex
                - numPagesToBuffer);
        int newLastPage = Math.min(pages.size() - 1, guessedCurrentPageIndex
                + numPagesToBuffer);

        //hack to try to keep a half used page cache
        if (newFirstPage == 1 && 0 < specialFirstPageLength) {
            // With a short page 0, a cut that would start at index 1 keeps page 0 too.
            newFirstPage = 0;
        }

        // when there aren't enough pages we'll evaluate to false.
        if (newFirstPage > 0 || newLastPage < (pages.size() - 1)) {

            // Start positions before and after the cut, corrected for the head row and divider,
            // give the rows lost above; with offset 0, special length 3, pageSize 10 and a cut at
            // page 2, the start goes from -1 to 13 - 1 = 12, an adjustment of 13.
            int oldDataStart = getCurrentDataStart() - (showHeadProgress ? 1 : 0) - (0 < specialFirstPageLength && pageNumberOffset == 0 ? 1 : 0);
            pageNumberOffset += newFirstPage;

            List<PageListEntry> newPages = pages.subList(newFirstPage,
                    newLastPage + 1);
            // subList is a view of the old list, so it is copied before being kept.
            pages = new LinkedList<PageListEntry>(newPages);
            showHeadProgress = (pageNumberOffset != 0);
            showTailProgress = (0 > realDataLength || getCurrentEndIndex() < realDataLength);

            int newDataStart = getCurrentDataStart() - (showHeadProgress ? 1 : 0) - (0 >= specialFirstPageLength || pageNumberOffset != 0 ? 0 : 1);
            int pageHeadAdjustment = newDataStart - oldDataStart;

            Log.v(TAG, "shrinkPageCache -  new size: " + pages.size() + " virtualWindowGuessedViewPosition before: " + guessedViewPosition + " pageHeadAdjustment: " + pageHeadAdjustment + " guessedCurrentPageIndex: " + guessedCurrentPageIndex + " startIndex: " + newFirstPage + " endIndex: " + newLastPage + " pageNumberOffset: " + pageNumberOffset);

            if(trackListView != null) {
                trackListView.onDataChanged();
            }
            notifyDataSetChanged();

            // guessedViewPosition is moved back by the same adjustment.
            this.guessedViewPosition -= pageHeadAdjustment;

            if (pageHeadAdjustment != 0 && trackListView != null) {
                trackListView.onVirtualWindowHeadMoved(pageHeadAdjustment);
            }

        }
    }

    /**
     * pageIndex and totalLength are only meaningful while a response waits in delayedResponses; in
     * cached pages they stay -1.
     */
    private static class PageListEntry {
        List<TrackListEntry> data;
        int pageIndex;
        int totalLength;
        long requestTimestamp;

        PageListEntry(List<TrackListEntry> data, long requestTimestamp) {
            update(data, requestTimestamp);
        }

        void update(List<TrackListEntry> data, long requestTimestamp) {
            this.data = data;
            this.requestTimestamp = requestTimestamp;
            this.pageIndex = -1;
            this.totalLength = -1;
        }
    }

    /**
     * Filler rows report TRACK_TYPE_UNKNOWN because getGroup returns a View for them; track rows
     * report featured or normal from the entry flag.
     */
    @Override
    public int getGroupType(int groupPosition) {
        Object entry = getGroup(groupPosition);
        int retval = TRACK_TYPE_UNKNOWN;
        if(entry instanceof TrackListEntry) {
            TrackListEntry trackListEntry = (TrackListEntry) entry;
            retval = trackListEntry.featured ? TRACK_TYPE_FEATURED : TRACK_TYPE_NORMAL;
        }
        return retval;
    }

    @Override
    public int getGroupTypeCount() {
        return NUM_ITEM_TYPES;
    }
}
