/*
 * Keeps the expandable list of users present in the current station's chat and supplies its rows.
 * Presence messages enter through addMessage. It records the newest message for each user at once
 * and posts list changes to the controller's handler. There the sorted list is edited, the view is
 * told to refresh and the controller gets the new online count. Each group row shows a user's
 * name, photo and blocked label, and any user other than the current one gets one child row with
 * block and report buttons. Photo URLs come from a properties request and are kept in a cache
 * shared by all instances, and setUpSingleItem and updateSingleItem fill one standalone row with
 * the same binding code.
 */
package com.pridevia.android.chat;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.GetUserPropertiesRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.controllers.PrideviaChatController;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatPresenceListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ChatPresenceListAdapter";
    /**
     * Maps a user identity to the photo URL from the properties request; being static, a URL
     * fetched by one adapter serves every instance, and a user with no entry costs a new request
     * each time a photo is bound.
     */
    private static final Map<String,String> _userImageUrlCache = new ConcurrentHashMap<String,String>();

    /**
     * Entries of active participants, kept sorted by compareTo; only runnables posted to the
     * controller's handler change it, and the adapter's getters read it by position.
     */
    private final List<ChatPresenceListEntry> _chatPresenceList = new ArrayList<ChatPresenceListEntry>();
    /**
     * Newest presence message for each user identity, updated at once in addMessage and used to
     * tell whether a user is new or has a changed status.
     */
    private final Map<String, ChatPresenceMessage> _currentStationPresence = new ConcurrentHashMap<String,ChatPresenceMessage>();
    private final ImageLoader _imageLoader;
    private final PrideviaChatController _controller;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * adapter; photo binding runs there.
     */
    private final Handler _handler = new Handler();

    public ChatPresenceListAdapter(final PrideviaChatController controller) {
        _imageLoader = ImageLoader.get( controller.getContext() );
        _controller = controller;
    }

    /**
     * Reuses convertView and its GroupViewHolder when the list offers one, so lookups by id run
     * only for freshly inflated rows, then binds the entry at this position.
     */
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView = convertView;
        GroupViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity)_controller.getContext()).getLayoutInflater();
            rowView = inflater.inflate(R.layout.chat_online_user_list_item, null, true);
            holder = new GroupViewHolder();
            holder.textView = (TextView) rowView.findViewById(R.id.chatOnlineName);
            holder.imageView = (ImageView) rowView.findViewById(R.id.chatOnlineImage);
            holder.blockedView = (TextView) rowView.findViewById(R.id.chatBlocked);
            rowView.setTag(holder);
        } else {
            holder = (GroupViewHolder) rowView.getTag();
        }
        ChatPresenceListEntry chatEntry = (ChatPresenceListEntry) getGroup( position );
        setItemValues( holder, chatEntry );
        return rowView;
    }

    /**
     * Fills a group row or the standalone row; every view value is set on each call, so nothing
     * from a recycled row's previous user survives.
     */
    private void setItemValues( GroupViewHolder holder, final ChatPresenceListEntry chatEntry ) {
        holder.textView.setText( chatEntry.displayString() );
        // The image view remembers whose image it shows, so a late photo for the user that a
        // recycled row showed before is not bound over it.
        holder.imageView.setTag( R.id.chatOnlineImage, chatEntry.getUserIdentity() );
        // A null URL or one of ten characters or fewer counts as no photo and shows the entry's
        // default image; for example an empty string falls to displayImage().
        String url = chatEntry.displayUrl();
        if( null != url && url.length() > 10 )
            showUserImage(chatEntry, holder.imageView);
        else
            holder.imageView.setImageResource( chatEntry.displayImage() );
        // The blocked state is read from the controller on each bind, so a rebind from
        // updateSingleItem or notifyDataSetChanged shows a changed block.
        holder.blockedView.setVisibility(_controller.isBlocked(chatEntry.getUserIdentity()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds a user's photo from the cache when present; otherwise it shows the placeholder at once
     * and asks the service for the user's photoSizeFourUrl property in the current station. A
     * successful reply caches the URL and posts the bind to _handler. A failed reply or transport
     * failure only logs, leaving the placeholder and no cache entry, so the next bind for that
     * user asks again.
     */
    private void showUserImage( final ChatPresenceListEntry chatEntry, final ImageView imageView) {
        final String cachedImageUrl = _userImageUrlCache.get( chatEntry.getUserIdentity() );
        if( null != cachedImageUrl )
            _imageLoader.bind( imageView, cachedImageUrl, null );
        else {
            imageView.setImageResource( chatEntry.displayPlaceholderImage() );

            final String[] properties = { "photoSizeFourUrl" };
            _controller.getGameService().startRequest(
                    new GetUserPropertiesRequest( properties, _controller.getCurrentStationIdentity(), chatEntry.getUserIdentity() ),
                    new PrideviaTransportCallback<GetUserPropertiesRequest,GetUserPropertiesRequest.Response>() {
                        @Override public void onTransportSuccess(
                                GetUserPropertiesRequest request,
                                final GetUserPropertiesRequest.Response response) {
                            if (response.result) {
                                _userImageUrlCache.put( chatEntry.getUserIdentity(), response.photoSizeFourUrl );
                                _handler.post( new Runnable() {
                                    @Override public void run() {
                                        // Skips the bind when the row has since been rebound to
                                        // another user.
                                        if (!chatEntry.getUserIdentity().equals(imageView.getTag( R.id.chatOnlineImage )))
                                            return;
                                        ImageLoader.BindResult res = _imageLoader.bind( imageView, response.photoSizeFourUrl, null );
                                        // LOADING keeps the placeholder until the loader finishes,
                                        // ERROR falls back to the default image, and any other
                                        // result leaves what bind set.
                                        switch( res ) {
                                            case LOADING:
                                                imageView.setImageResource( chatEntry.displayPlaceholderImage() );
                                                break;
                                            case ERROR:
                                                imageView.setImageResource( chatEntry.displayImage() );
                                                break;
                                        }
                                    }
                                } );
                            }
                            else {
                                String errMsg = "Service Call failed with error: " + response.reasonMap.get("error") + " response.action: " + response.action;
                                Log.w(TAG, errMsg);
                            }
                        }

                        @Override
                        public void onTransportFailure(GetUserPropertiesRequest request) {
                            String errMsg = "UserProperties service call failed";
                            Log.w(TAG, errMsg);
                        }
                    });
        }
    }
    
    /**
     * Takes one presence update for the current station. The map is updated right away, but the
     * list is touched only when the user is new or the status number differs; a message with the
     * same status and a new name or image leaves the shown entry as it was. The entry is built
     * here and the list edit is posted to the controller's handler.
     */
    public void addMessage(final ChatPresenceMessage message) {
        if (message.userIdentity == null)
            Log.w(TAG, "Received empty userIdentity - " + message.toString());
        else {
            final ChatPresenceMessage oldMsg = _currentStationPresence.get(message.userIdentity);
            _currentStationPresence.put(message.userIdentity, message);
    
            // Example: a user at status 1 who sends status 3 is updated; sending 1 again is only
            // recorded.
            if (oldMsg == null || !oldMsg.status.equals(message.status)) {
                final ChatPresenceListEntry entry = new ChatPresenceListEntry(_controller, message);
                _controller.getHandler().post(new Runnable() {
                    @Override public void run() {
                        // Bit 1 of the status decides membership: an active user is re-added and
                        // the list re-sorted by name then identity, anyone else is removed, which
                        // does nothing if they were not listed.
                        if (entry.getStatus().isActiveParticipant()) {
                            // entries compare equal by user identity, so this drops the user's previous entry
                            if (oldMsg != null)
                                _chatPresenceList.remove(entry);
                            _chatPresenceList.add(entry);
                            Collections.sort(_chatPresenceList);
                        } else {
                            _chatPresenceList.remove(entry);
                        }
                        notifyDataSetChanged();

                        // Runs after each posted edit, so the controller sees the count that the
                        // view now shows.
                        _controller.onlineCountChanged( getGroupCount() );
                    }
                });
            }
        }
    }

    /**
     * The presence records go at once, so messages that arrive before the posted list clear runs
     * are recorded anew. The list clear runs on the controller's handler, so it is queued after
     * any list updates addMessage has already posted.
     */
    public void clear() {
        _currentStationPresence.clear();
        _controller.getHandler().post(new Runnable() {
            @Override public void run() {
                _chatPresenceList.clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Views of one group row, kept in the row's tag so a recycled row skips findViewById.
     */
    static class GroupViewHolder {
        public TextView textView;
        public TextView blockedView;
        public ImageView imageView;
    }

    /**
     * A group has at most one child, its action row, so the child is the group's own entry.
     */
    @Override public Object getChild(int groupPosition, int childPosition) {
        return _chatPresenceList.get(groupPosition);
    }

    /**
     * Ids are positions and hasStableIds is false, since sorting moves users between positions.
     */
    @Override public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    /**
     * State of the standalone row: its holders, entry and parent view, set by setUpSingleItem and
     * rebound by updateSingleItem.
     */
    private ChildViewHolder cvh;
    private GroupViewHolder gvh;
    private ChatPresenceListEntry singleEntry;
    private View singleView;
    /**
     * Same recycling as getGroupView, for the row holding the block and report buttons.
     */
    @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ChildViewHolder holder;
        if( rowView == null ) {
            LayoutInflater inflater = ((Activity)_controller.getContext()).getLayoutInflater();
            rowView = inflater.inflate(R.layout.chat_online_list_ext, null, true);
            holder = new ChildViewHolder();
            holder.blockButton = (Button) rowView.findViewById(R.id.userPopupBlockButton);
            holder.reportButton = (Button) rowView.findViewById(R.id.userPopupReportButton);
            rowView.setTag(holder);
        } else {
            holder = (ChildViewHolder) rowView.getTag();
        }
        ChatPresenceListEntry chatEntry = (ChatPresenceListEntry)getGroup( groupPosition );
        setChildItemValues( parent, holder, chatEntry );
        return rowView;
    }

    /**
     * Listeners are replaced on each bind so a recycled child row acts on the entry it shows now;
     * parent goes to the controller with the entry for the block and report flows.
     */
    private void setChildItemValues(final View parent, final ChildViewHolder holder, final ChatPresenceListEntry chatEntry) {
        // The label follows the controller's current block state, so it flips once the row is
        // rebound.
        holder.blockButton.setText(_controller.isBlocked(chatEntry.getUserIdentity()) ? "Unblock" : "Block from Chat");
        holder.blockButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                _controller.showBlockConfirmation( parent, chatEntry );
            }
        });
        
        holder.reportButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                _controller.showReportAbuse( parent, chatEntry );
            }
        });
    }
    
    /**
     * The current user's own row has no children, so it cannot expand into block and report
     * actions against that same user.
     */
    @Override public int getChildrenCount(int groupPosition) {
        ChatPresenceListEntry chatEntry = (ChatPresenceListEntry)getGroup( groupPosition );
        return chatEntry.getUserIdentity().equals( PrideviaUserProperties.getInstance().getCurrentUserIdentity() ) ? 0 : 1;
    }

    @Override public Object getGroup(int groupPosition) {
        return _chatPresenceList.get(groupPosition);
    }

    @Override public int getGroupCount() {
        return _chatPresenceList.size();
    }

    @Override public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override public boolean hasStableIds() {
        return false;
    }

    @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    static class ChildViewHolder {
        public Button blockButton;
        public Button reportButton;
    }

    /**
     * Binds a row shown outside the list; contentLayout must hold both the group ids and the
     * button ids. The holders and entry are kept so updateSingleItem can rebind them later.
     */
    public void setUpSingleItem( View parent, View contentLayout, ChatPresenceListEntry entry ) {
        singleEntry = entry;
        singleView = parent;
        gvh = new GroupViewHolder();
        gvh.textView = (TextView) contentLayout.findViewById(R.id.chatOnlineName);
        gvh.imageView = (ImageView) contentLayout.findViewById(R.id.chatOnlineImage);
        gvh.blockedView = (TextView) contentLayout.findViewById(R.id.chatBlocked);
        setItemValues( gvh, entry );
        
        cvh = new ChildViewHolder();
        cvh.blockButton = (Button) contentLayout.findViewById(R.id.userPopupBlockButton);
        cvh.reportButton = (Button) contentLayout.findViewById(R.id.userPopupReportButton);
        setChildItemValues( parent, cvh, entry );
    }
    
    /**
     * Posted to the controller's handler so it runs in order with list edits. It rebinds the
     * standalone row if one was set up and also refreshes the list, so both pick up a change such
     * as a new block state.
     */
    public void updateSingleItem() {
        _controller.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if( null != singleEntry ) {
                    ChatPresenceListAdapter.this.setItemValues( gvh, singleEntry );
                    ChatPresenceListAdapter.this.setChildItemValues(singleView, cvh, singleEntry);
                }
                notifyDataSetChanged();
            }
        });
    }
}
