/*
 * Drives the chat page: it links the chat message list, the entry box, the emoticon pager popup,
 * the online-users popup and the per-user popup to a ChatService. onChatServiceConnected builds
 * the adapters, popups, handler and listeners, so it has to run before changeStation or any
 * listener is used. changeStation clears per-station state when the station differs, then starts a
 * ChangeStationTask. That task calls startStationChat off the UI thread with a
 * StationChatCallback, which passes incoming messages, presence and moderator actions into the
 * adapters and dialogs. Outgoing calls run on a cached thread pool that waits for the service.
 * Shared flags control auto-scrolling and the switch between keyboard and emoticons.
 */
package com.pridevia.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridevia.android.chat.ChatListAdapter;
import com.pridevia.android.chat.ChatListEntry;
import com.pridevia.android.chat.ChatMessage;
import com.pridevia.android.chat.ChatMessageListEntry;
import com.pridevia.android.chat.ChatModeratorMessage;
import com.pridevia.android.chat.ChatPresenceListAdapter;
import com.pridevia.android.chat.ChatPresenceListEntry;
import com.pridevia.android.chat.ChatPresenceMessage;
import com.pridevia.android.chat.ChatStatus;
import com.pridevia.android.chat.EmoticonGridAdapter;
import com.pridevia.android.chat.EmoticonPagerAdapter;
import com.pridevia.android.chat.EmoticonsJson;
import com.pridevia.android.core.AnimatedGIFDrawable;
import com.pridevia.android.core.PrideviaShowKeyboardEventHandler;
import com.pridevia.android.core.PrideviaStationActivityCallback;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.ReportUserAbuseRequest;
import com.pridevia.android.service.ChatService;
import com.pridevia.radio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Page controller for the chat screen: it reacts to page selection and visibility changes from the
 * swipe controller and to soft-keyboard show and hide events, and it implements back handling and
 * size-change handling for the page.
 */
public class PrideviaChatController extends PrideviaAbstractController implements PrideviaSwipeController.PageChangeListener,
PrideviaShowKeyboardEventHandler {

	/**
	 * The log tag is the simple name of ChatService, so this controller's log lines appear under
	 * the service's tag.
	 */
	private final static String					TAG							= ChatService.class.getSimpleName();

	/**
	 * Executor for chat service calls; threads are named
	 * <i>pridevia-chat-executor-N</i> in ascending order and run at slightly
	 * lowered priority.
	 */
	private final ExecutorService				_sendThreadPool				= Executors
			.newCachedThreadPool(new ThreadFactory() {
				// Name counter for pool threads; it is touched only inside newThread.
				int	n	= 0;

				@Override
				public Thread newThread(Runnable runnable) {
					// Post-increment names the first thread pridevia-chat-executor-0, the next -1,
					// and so on.
					Thread thread = new Thread(runnable, "pridevia-chat-executor-" + (n++));
					// NORM_PRIORITY is 5, so pool threads run at priority 4.
					thread.setPriority(Thread.NORM_PRIORITY - 1);
					return thread;
				}

			});

	private ListView							_listView;
	private ChatListAdapter						_adapter;
	private View								_rootView;
	private ExpandableListView					_onlineUsersLV;
	private TextView							_bannerText;
	private View								_userPopupLayout;
	private PopupWindow							_onlineUsersWindow;
	private PopupWindow							_userPopupWindow;
	private Handler								_chatHandler;
	/**
	 * Field initializers run after the super(context) call, so getContext() is only called once
	 * the base constructor has run.
	 */
	private final InputMethodManager			_inputMethodManager			= (InputMethodManager) getContext()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
	private ChatPresenceListAdapter				_presenceAdapter;
	private String								_currentStation;
	private ViewGroup							_emoticonIndicator;
	private Drawable							_emoticonIndicatorOffImage;
	private Drawable							_emoticonIndicatorOnImage;
	private Drawable							_abcImage;
	private PopupWindow							_emoticonWindow;
	private EmoticonGridAdapter					_emoticonAdapter;
	/**
	 * Emoticon drawables keyed by uri; changeStation empties it when the station changes.
	 */
	private final Map<String, AnimatedGIFDrawable>	_emoticonImageCache			= new HashMap<String, AnimatedGIFDrawable>();
	/**
	 * Null while no redraw timer is running; startMovieTimer and stopMovieTimer use the null check
	 * to decide whether to act.
	 */
	private Timer								_movieTimer;
	/**
	 * True while the user has scrolled up away from the newest messages; while set, scrollList
	 * leaves the position alone unless forced.
	 */
	private boolean								_scrolledBack				= false;
	/**
	 * Index of the single expanded online-users group, or -1 when none is expanded.
	 */
	private int									_onlineUsersExpandedGroup	= -1;
	/**
	 * Set just before the emoticon popup is dismissed to switch back to the keyboard, so the
	 * onKeyboardHide fired by that dismissal keeps the entry-mode chrome; onKeyboardHide and
	 * onBackPressed clear it.
	 */
	private boolean								_toggledKeyboard			= false;
	/**
	 * True when the keyboard was toggled on by the emoticon button rather than by a tap on the
	 * entry box; isKeyboardOpen and the emoticon button read it.
	 */
	private boolean								_weShowedKeyboard			= false;
	private boolean								_clickedEntryBox			= false;
	private View								_emoticonSpacer;
	private PrideviaStationActivityCallback		_activityCallback;
	protected boolean							_emoticonsShowing			= false;
	/**
	 * One-shot override: the next scrollList or onSizeChanged scrolls to the end even when
	 * _scrolledBack is set; scrollList clears it.
	 */
	private boolean								_forceScrollState			= false;
	/**
	 * True while the user popup is open; it blocks every scroll change in scrollList until the
	 * popup is dismissed.
	 */
	private boolean								_suspendScroll				= false;
	private boolean 							_isVisible;
	private boolean 							_isKeyboardOpen;
	/**
	 * Last firstVisibleItem seen by the scroll listener, used to detect upward scrolling.
	 */
	private int									_prevScrollItem;

	public PrideviaChatController(Context context, PrideviaStationActivityCallback activityCallback, View rootView) {
		super(context);
		_rootView = rootView;
		// The list adapter is not created here; onChatServiceConnected creates it.
		_listView = (ListView) rootView.findViewById(R.id.chatList);
		_listView.setVerticalFadingEdgeEnabled(true);
		View empty = ((LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.black_full_screen, null);
		((ViewGroup) this._listView.getParent()).addView(empty);
		// The inflated black layout is added to the list's parent and becomes the empty view, so
		// it covers the list area whenever the adapter has no rows.
		_listView.setEmptyView(empty);
		_activityCallback = activityCallback;
		// Set by onReadyAndVisible and cleared by onNoLongerVisible.
		_isVisible = false;
	}

	/**
	 * Runs on every service connection. It shows the connecting spinner, replaces the message and
	 * presence adapters with new empty ones, builds the user and online-users popups, creates
	 * _chatHandler and installs every view listener.
	 */
	@Override
	public void onChatServiceConnected(ChatService chatService) {
		super.onChatServiceConnected(chatService);
	
		Log.v(TAG, "onChatServiceConnected()");

		showSpinner();

		_adapter = new ChatListAdapter(this, new ArrayList<ChatMessageListEntry>());
		_listView.setAdapter(_adapter);

		_presenceAdapter = new ChatPresenceListAdapter(this);
		_emoticonAdapter = new EmoticonGridAdapter(this);

		// The presence adapter must exist before this call, because createOnlineUsersWindow sets
		// it as the online-users list adapter.
		createUserPopupWindow();
		createOnlineUsersWindow();

		// A no-arg Handler binds to the Looper of the calling thread; the movie timer, popups and
		// report dialogs post their UI work through it.
		_chatHandler = new Handler();

		final EditText chatEntry = (EditText) _rootView.findViewById(R.id.chatEntry);

		// While the emoticon popup is hidden, a touch marks the entry box as clicked, switches the
		// page into entry mode and returns false so the EditText still handles the touch (cursor,
		// keyboard). While the popup is showing, the touch is consumed so the keyboard does not
		// open over it.
		chatEntry.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!_emoticonsShowing) {
					_clickedEntryBox = true;
					onKeyboardShow();
					
					v.requestFocus();
					return false;
				} else {
					return true;
				}

			}
		});
		chatEntry.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
            public void onFocusChange(View v, boolean hasFocus) {
				// When the entry loses focus the soft keyboard is hidden using the entry's window
				// token; the text is logged in both cases.
				if(!hasFocus){
					InputMethodManager imm =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 	
				}
					 
	    	  String strValue= chatEntry.getText().toString();
	    	  Log.d(TAG, "User set EditText value to " + strValue);
			  
			
			}
		});
		

		final View banner = _rootView.findViewById(R.id.chatBanner);

		banner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup opens only when the presence adapter has groups. It is scrolled to the
				// top, sized to the chat list's measured size and dropped 3 px below the banner.
				if (_presenceAdapter.getGroupCount() > 0) {
					_onlineUsersLV.setSelection(0);
					_onlineUsersWindow.setHeight(_listView.getMeasuredHeight());
					_onlineUsersWindow.setWidth(_listView.getMeasuredWidth());
					_onlineUsersWindow.showAsDropDown(banner, 0, 3);
				}
			}
		});

		_bannerText = (TextView) banner.findViewById(R.id.chatBannerText);

		final ImageButton emoticonButton = (ImageButton) _rootView.findViewById(R.id.chatEmoticons);

		// Toggles between the emoticon popup and the keyboard. Both branches first load the
		// emoticon list if needed, build the popup once and run onKeyboardShow so the page is in
		// entry mode.
		emoticonButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					prepareEmoticons();
					createEmoticonWindow();

					onKeyboardShow();
					if (_emoticonsShowing) {
						// Switching back to the keyboard: _toggledKeyboard is set before dismiss()
						// so that the dismiss listener's onKeyboardHide keeps entry mode. The
						// keyboard is then toggled on, and _weShowedKeyboard records whether the
						// toggle, rather than a tap, opened it.
						_chatHandler.post(new Runnable() {
							@Override
							public void run() {
								_toggledKeyboard = true;
								_weShowedKeyboard = !_clickedEntryBox;
								emoticonButton.setImageResource(R.drawable.emoticons);
								_emoticonsShowing = false;
								_emoticonWindow.dismiss();
								_inputMethodManager.toggleSoftInput(0, 0);
								_forceScrollState = true;
								scrollToEnd();
							}
						});
					} else {
						// Switching to emoticons: the button shows the keyboard image and any
						// keyboard is closed first. It is hidden through the window token if the
						// entry owns the input method, or toggled off if this controller opened
						// it.
						emoticonButton.setImageDrawable(getABCImage());
						_emoticonsShowing = true;
						// if we`re open w/ our km up (for chat), hide it first
						if (_inputMethodManager.isActive(chatEntry)) {
							_inputMethodManager.hideSoftInputFromWindow(chatEntry.getWindowToken(), 0);
						} else if (!_clickedEntryBox && _weShowedKeyboard) {
							Log.v(TAG, "Hiding keyboard in onClick");
							_inputMethodManager.toggleSoftInput(0, 0);
							_weShowedKeyboard = false;
						}

						// The spacer gets the popup's height and becomes visible, so the layout
						// above it shrinks and the newest messages stay visible above the popup
						// anchored at the bottom.
						ViewGroup.LayoutParams params = _emoticonSpacer.getLayoutParams();
						params.height = _emoticonWindow.getHeight();
						_emoticonSpacer.setLayoutParams(params);
						_forceScrollState = true;
						_emoticonSpacer.setVisibility(View.VISIBLE);
						_rootView.invalidate();
						_emoticonWindow.showAtLocation(_emoticonSpacer, Gravity.BOTTOM, 0, 0);
					}
				} catch (Exception e) {
					Log.e(TAG, "error showing emoticon popup", e);
				}
				

			}
		});

		final Button sendButton = (Button) _rootView.findViewById(R.id.chatSend);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty text sends nothing. Otherwise the text is queued for sending, the box is
				// cleared and, because the box is now empty, hideEntryButtons also hides the send
				// button.
				if (chatEntry.getText().length() > 0) {
					sendMessage(chatEntry.getText().toString());
					chatEntry.setText("");

					hideEntryButtons();

					// Only the input that is open is closed: the emoticon popup if showing, else
					// the keyboard.
					if (_emoticonsShowing) {
						_emoticonWindow.dismiss();
					} else {
						_inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}

					scrollToEnd();
					// Set after scrollToEnd so the next scrollList call also scrolls to the end.
					_forceScrollState = true;

				}
			}
		});

		_listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// _scrolledBack is recomputed only when the list moved up or was already scrolled
				// back. It becomes true when emoticons are hidden and the last row is out of view.
				// For example, with 50 rows, first 40 and 8 visible, 48 < 50 gives true; scrolling
				// down to first 42 gives 50 < 50, so it clears.
				if (firstVisibleItem < _prevScrollItem || _scrolledBack) {
					_scrolledBack = !_emoticonsShowing && firstVisibleItem + visibleItemCount < totalItemCount;
				}

				_prevScrollItem = firstVisibleItem;

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatMessageListEntry clickedOn = (ChatMessageListEntry) _listView.getItemAtPosition(position);

				// The user popup opens only for rows that are not track plays, while the keyboard
				// is closed, and for users other than the current one.
				if (!clickedOn.isTrackPlay() && !_isKeyboardOpen &&
						!clickedOn.getUserIdentity().equals(PrideviaUserProperties.getInstance().getCurrentUserIdentity())) {
					showUserPopup(view, clickedOn);
				}
			}
		});

		final Button retryButton = (Button) _rootView.findViewById(R.id.chatRetry);
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry hides the error view and reconnects. After a failed connection
				// _currentStation is null, so changeStation treats the station as new and clears
				// the lists.
				_rootView.findViewById(R.id.connectionErrorView).setVisibility(View.GONE);
				String stationIdentity = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
				changeStation(stationIdentity);
			}
		});

	}
	
	@Override
	public void onReadyAndVisible() {
		Log.v(TAG, "onReadyAndVisible()");
		// Resets scroll tracking, connects to the current station and scrolls to the newest row;
		// onSelected then runs too when the root view is on screen.
		_isVisible = true;

		_prevScrollItem = 0;
		_scrolledBack = false;
		String stationIdentity = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
		changeStation(stationIdentity);
		scrollToEnd();
		
		if (_rootView.isShown())
			onSelected();
	}


	@Override
	public void onLeaveStation() {
		super.onLeaveStation();
		
		// The disconnect is queued only when a service is present now; the worker still waits for
		// the service like the send methods.
		if (getChatService() != null) {
			stopMovieTimer();
			_sendThreadPool.submit(new Runnable() {
				public void run() {
					// Waits in 1-second sleeps for the service and gives up once n reaches 16,
					// about 16 seconds. An interrupt during a sleep skips the increment for that
					// round.
					int n = 0;
					while (getChatService() == null) {
						try {
							Thread.sleep(1000);
							if (++n > 15)
								return;
						} catch (InterruptedException e) {
						}
					}
					getChatService().disconnectFromStation();
				}
			});
		}
	}



	@Override
	public void close() {
		super.close();
		// Same queued pattern as onLeaveStation, but it disconnects the whole chat instead of
		// leaving the station.
		if (getChatService() != null) {
			stopMovieTimer();
			_sendThreadPool.submit(new Runnable() {
				public void run() {
					int n = 0;
					while (getChatService() == null) {
						try {
							Thread.sleep(1000);
							if (++n > 15)
								return;
						} catch (InterruptedException e) {
						}
					}
					getChatService().disconnectChat();
				}
			});
		}
	}

	/**
	 * Timer is used to invalidate the list view and sync any animated GIFs
	 */
	public void startMovieTimer() {
		// Creates a daemon Timer only when none is running. It fires at once and then every 100
		// ms, posting an invalidate of the chat list through _chatHandler, so
		// onChatServiceConnected must have run first.
		if (_movieTimer == null) {
			_movieTimer = new Timer(true);
			_movieTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					_chatHandler.post(new Runnable() {
						@Override
						public void run() {
							getListView().invalidate();
						}
					});
				}
			}, 0, 100);
		}
	}

	private void stopMovieTimer() {
		if (_movieTimer != null) {
			// A cancelled Timer cannot be rescheduled, so the field is nulled and startMovieTimer
			// builds a new one.
			_movieTimer.cancel();
			_movieTimer = null;
		}
	}

	private void prepareEmoticons() {
		// The list is loaded at most once: only while the adapter's list is empty and the service
		// offers a non-empty list.
		if (_emoticonAdapter.getEmoticonList().size() == 0) {
			if (getChatService() != null && getChatService().getEmoticonsList() != null
					&& getChatService().getEmoticonsList().size() > 0) {
				Log.v(TAG, "Loading emoticon list");
				_emoticonAdapter.setEmoticonList(getChatService().getEmoticonsList());
			}
		}
	}

	private void sendMessage(final String message) {
		// Queued on the pool with the same wait of about 16 seconds for the service. If no service
		// appears in time, the message is dropped.
		_sendThreadPool.submit(new Runnable() {
			public void run() {
				int n = 0;
				while (getChatService() == null) {
					try {
						Thread.sleep(1000);
						if (++n > 15)
							return;
					} catch (InterruptedException e) {
					}
				}
				getChatService().sendChatMessage(message);
			}
		});
	}

	private void sendPresenceMessage() {
		// Same waiting pattern as sendMessage, for a presence message.
		_sendThreadPool.submit(new Runnable() {
			public void run() {
				int n = 0;
				while (getChatService() == null) {
					try {
						Thread.sleep(1000);
						if (++n > 15)
							return;
					} catch (InterruptedException e) {
					}
				}
				getChatService().sendPresenceMessage();
			}
		});
	}

	/**
	 * 
	 * @param forceScroll
	 *            scroll the list to the bottom even if the user has manually
	 *            scrolled it to another position.
	 * @param removedItem
	 *            the adapter has removed an item from the top of the list and
	 *            the position needs to be adjusted
	 * 
	 */
	public void scrollList(final boolean forceScroll, final boolean removedItem) {
		// A suspended scroll blocks auto-scroll. Otherwise forceScroll, a user who is not scrolled
		// back, or the one-shot flag scrolls to the end. If a top row was removed while the user
		// reads older rows, the view shifts up one position and keeps the first child's pixel
		// offset. For example, first visible 10 at top -12 becomes setSelectionFromTop(9, -12).
		if (!_suspendScroll && (forceScroll || !_scrolledBack || _forceScrollState)) {
			scrollToEnd();
		} else if (removedItem && (_suspendScroll || _scrolledBack)) {
			// keep the visible items in place after the removal
			final int no1Pos = _listView.getFirstVisiblePosition();
			// Top offset of the first visible child, reused so the rows do not jump after the
			// shift.
			final int newTop = _listView.getChildAt(0).getTop();

			Log.v(TAG, "adjusting position, new no1=" + (no1Pos - 1));
			// At position 0 there is no earlier position to move to, so nothing is adjusted.
			if (no1Pos != 0) {
				_listView.setSelectionFromTop(no1Pos - 1, newTop);
			}
		}
		// Cleared on every call, so a forced scroll applies to one call only.
		_forceScrollState = false;
	}

	/*
	 * Updates the banner with the number of people chatting and collapses the
	 * expanded online users group, if any
	 */
	public void onlineCountChanged(final int newCount) {
		// Any expanded online-users group is collapsed and the tracker reset before the banner
		// changes.
		if (_onlineUsersExpandedGroup >= 0) {
			_onlineUsersLV.collapseGroup(_onlineUsersExpandedGroup);
			_onlineUsersExpandedGroup = -1;
		}

		String chatBanner = "Chat room";
		// A count of 0 leaves plain "Chat room"; 3 gives "Chat room (3 people chatting)" with the
		// count part orange and underlined via Html.fromHtml.
		if (newCount != 0) {
			chatBanner+= " <font color='#FFA030'>(<u>" + newCount + " people chatting</u>)</font>";
		}
				
		_bannerText.setText(Html.fromHtml(chatBanner));
	}

	/**
	 * changes the current station to <i>stationIdentity</i> and connects to
	 * its chat room
	 * <p>
	 * if <i>stationIdentity</i> differs from the current station, the lists
	 * are cleared, the chat banner text is reset to the default and the
	 * scroll state is reset
	 * 
	 * @param stationIdentity
	 */
	public void changeStation(String stationIdentity) {
		// A null identity does nothing. A new identity clears both adapters, the emoticon cache,
		// the banner and the scroll tracking. Setting the adapter again makes the ListView rebuild
		// from the emptied adapter. A ChangeStationTask runs even for the same station, so every
		// call reconnects.
		if (stationIdentity != null) {
			if (!stationIdentity.equals(_currentStation)) {
				_adapter.clear();
				_presenceAdapter.clear();
				_onlineUsersExpandedGroup = -1;

				_emoticonImageCache.clear();
				
				_listView.setAdapter(_adapter);
				_currentStation = stationIdentity;

				_bannerText.setText("Chat room");

				_prevScrollItem = 0;
				_scrolledBack = false;												

			}

			// AsyncTask.execute has to be called on the UI thread; onPreExecute shows the spinner
			// there.
			new ChangeStationTask().execute(stationIdentity);
		}
	}

	private void showUserPopup(View view, ChatMessageListEntry clickedOn) {
		// create a presence entry from this comment entry
		ChatStatus chatStatus = clickedOn.getChatStatus();
		// The entry's chat status is marked as an active participant before it feeds the presence
		// message.
		chatStatus.setActiveParticipant(true);

		ChatPresenceMessage phonePresenceMessage = new ChatPresenceMessage(clickedOn.getUserIdentity(),
				clickedOn.displayUrl(), chatStatus.getStatus(), null, clickedOn.getDisplayName());
		ChatPresenceListEntry phonePresenceListEntry = new ChatPresenceListEntry(PrideviaChatController.this, phonePresenceMessage);

		// The popup layout is filled from a one-entry presence view, so it shows the same controls
		// as the online-users list.
		_presenceAdapter.setUpSingleItem(_rootView, _userPopupLayout, phonePresenceListEntry);

		// Captured now so the dismiss listener scrolls to the end only if the user was not
		// scrolled back when the popup opened. The listener is replaced on each call.
		final boolean prevState = _scrolledBack;

	
		_userPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				_suspendScroll = false;
				if (!prevState) {
					scrollToEnd();
				}

			}
		});

		_suspendScroll = true;
		// Gravity 0 places the popup at x 80 and y 200 px below the clicked row's top; scrolling
		// stays suspended until it is dismissed.
		_userPopupWindow.showAtLocation(view, 0, 80, view.getTop() + 200);
	}

	public void showBlockConfirmation(View view, final ChatListEntry entry) {
		// Blocked status is read when the dialog is built, so the title and the Yes action toggle
		// from that state: "Block name?" blocks, "Unblock name?" unblocks.
		final boolean blocked = getChatService().isUserBlocked(entry.getUserIdentity());
		new AlertDialog.Builder(view.getContext()).setTitle(blocked ? "Unblock " + entry.getDisplayName() + "?" : "Block " + entry.getDisplayName() + "?").setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (blocked) {
							getChatService().unblockUser(entry.getUserIdentity());
						} else {
							getChatService().blockUser(entry.getUserIdentity());
						}
						
						// Refreshes the single presence item so its block state matches after the
						// change.
						_presenceAdapter.updateSingleItem();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		}).show();
	}

	public void showReportAbuse(View view, final ChatListEntry entry) {
		// Builds a five-line input shown in the dialog; Submit with empty text closes the dialog
		// without sending anything.
		final EditText input = new EditText(_rootView.getContext());
		input.setGravity(Gravity.TOP);
		input.setPadding(20, 10, 20, 10);
		input.setHint("Please describe what happened. Note: A copy of the chat transcript will automatically be included with your report.");
		input.setLines(5);
	
		new AlertDialog.Builder(view.getContext()).setTitle("Report Abuse").setMessage("Report abuse by " + entry.getDisplayName()).setView(input)
				.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String result = input.getText().toString();
						if (result.length() > 0) {
							Log.v(TAG, "Calling report abuse for " + entry.getUserIdentity() + " with " + result);
                            // The report goes through the game service with the user's identity
                            // and the typed text. Both callbacks post their result dialog through
                            // _chatHandler so it is built on that handler's thread.
                            getGameService().startRequest(
                            		new ReportUserAbuseRequest(entry.getUserIdentity(), result), 
                            		new PrideviaTransportCallback<ReportUserAbuseRequest, ReportUserAbuseRequest.Response> () {
                                @Override
                                public void onTransportSuccess(ReportUserAbuseRequest request, ReportUserAbuseRequest.Response response) {
                                    String dialogMessage = "Abuse report sent";
                                    // A false result logs the error reason and action and shows
                                    // the failure text instead.
                                    if (response.result) {
                                    	dialogMessage = "Abuse report sent";
                                    } else {
                                        String errorMessage = "Service Call failed with error: " + response.reasonMap.get("error") + " response.action: " + response.action;
                                        Log.i(TAG, errorMessage);
                                        dialogMessage = "Could not send abuse report at this time";
                                    }
									
									final String message = dialogMessage;
		                            _chatHandler.post(new Runnable() {
										@Override
										public void run() {											
											new AlertDialog.Builder(getContext())
											.setTitle("Report Abuse").setMessage(message).setNeutralButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
												}
											}).show();
										}
									});

                                }
                                
                                @Override
                                public void onTransportFailure(ReportUserAbuseRequest request) {
                                    String errorMessage = "Transport failure for request " + request.toJson();
                                    Log.i(TAG, errorMessage);
                                    
									final String message = "Could not send abuse report at this time";
		                            _chatHandler.post(new Runnable() {
										@Override
										public void run() {											
											new AlertDialog.Builder(getContext())
											.setTitle("Report Abuse").setMessage(message).setNeutralButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
												}
											}).show();
										}
									});
                                    
                                    
                                }
                                
                                }
                            	);

						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		}).show();
	}

	private void showBanDialog(String stationIdentity) {
		// The service shows the ban message itself, given the station, the handler and this
		// controller.
		getChatService().showBanMessage(stationIdentity, _chatHandler, PrideviaChatController.this);
	}

	private void showWarnDialog(String stationIdentity) {
		getChatService().showWarnMessage(stationIdentity, _chatHandler, PrideviaChatController.this);
	}

	/*
	 * Called when we start a new connection (ie- a new stations chat room)
	 */
	private void showSpinner() {
		// Connecting state: list and entry hidden, spinner shown, error hidden.
		_rootView.findViewById(R.id.chatList).setVisibility(View.GONE);
		_rootView.findViewById(R.id.chatEntryView).setVisibility(View.GONE);
		_rootView.findViewById(R.id.chatConnectView).setVisibility(View.VISIBLE);
		_rootView.findViewById(R.id.connectionErrorView).setVisibility(View.GONE);
	}

	/*
	 * Called when the connection attempt finishes (ie- stopping the spinner and
	 * showing the contents of the chat room.
	 */
	private void dismissSpinner() {
		// Connected state: list and entry shown, spinner and error hidden; a failed connect then
		// re-shows the error view in onPostExecute.
		_rootView.findViewById(R.id.chatList).setVisibility(View.VISIBLE);
		_rootView.findViewById(R.id.chatEntryView).setVisibility(View.VISIBLE);
		_rootView.findViewById(R.id.chatConnectView).setVisibility(View.GONE);
		_rootView.findViewById(R.id.connectionErrorView).setVisibility(View.GONE);
	}

	public void showBanned() {
		_adapter.showBanned();
	}

	public Map<String, EmoticonsJson.EmoticonsArrayEntry> getEmoticons() {
		// Returns null when no service is connected.
		return (getChatService() == null ? null : getChatService().getEmoticons());
	}

	private void createUserPopupWindow() {
		LayoutInflater inflater;
		try {
			// Any failure is printed and leaves the popup fields unset.
			inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			_userPopupLayout = inflater.inflate(R.layout.chat_user_popup, null);

			// hide the divider
			_userPopupLayout.findViewById(R.id.chatPanelDivider).setVisibility(View.GONE);

			float density = getContext().getResources().getDisplayMetrics().density;
			// 285 dp converted to pixels, e.g. density 2.0 gives 570 px; focusable so it takes
			// focus and back presses.
			_userPopupWindow = new PopupWindow(_userPopupLayout, (int) (285 * density), WindowManager.LayoutParams.WRAP_CONTENT, true);
			// need this to get the window to dismiss on back pressed
			_userPopupWindow.setBackgroundDrawable(new BitmapDrawable());

			// any touch outside of window dismisses
			_userPopupWindow.setOutsideTouchable(true);
			_userPopupWindow.setAnimationStyle(android.R.anim.fade_in);

			Button userPopupCloseButton = (Button) _userPopupLayout.findViewById(R.id.userPopupCloseButton);
			userPopupCloseButton.setOnClickListener(new OnClickListener() {
				/**
				 * simply closes the pop up
				 */
				@Override
				public void onClick(View v) {
					Log.v(TAG, "Close icon clicked");
					_userPopupWindow.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createEmoticonWindow() {
		// Built once; later clicks reuse the same window and pages.
		if (_emoticonWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View emoticonLayout = inflater.inflate(R.layout.emoticon_pager, null);
			ViewPager viewPager = (ViewPager) emoticonLayout.findViewById(R.id.emoticonPager);
			_emoticonIndicator = (ViewGroup) emoticonLayout.findViewById(R.id.emoticonPageIndicator);

			EmoticonPagerAdapter pagerAdapter = new EmoticonPagerAdapter();
			viewPager.setAdapter(pagerAdapter);

			int emoticonCount = getChatService().getEmoticonsList().size();

			// Ceiling division: with 45 emoticons and a page size of 20, (45 + 19) / 20 gives 3
			// pages.
			int pageCount = (emoticonCount + EmoticonGridAdapter.EMOTICONS_PER_PAGE - 1) / EmoticonGridAdapter.EMOTICONS_PER_PAGE;

			int buttonSize = 20;
			int buttonSpacing = 15;
			
			// Each indicator is 35 px wide (20 image + 15 spacing) and 20 px high; all indicators
			// share this params object.
			final ViewGroup.LayoutParams indicatorParams = new ViewGroup.LayoutParams(buttonSpacing+buttonSize, buttonSize);

		
			// The first indicator uses the on image; after the first added page every later one
			// uses the off image.
			Drawable indImg = getEmoticonIndicatorOnImage();

			for (int i = 0; i < pageCount; i++) {

				ViewGroup gridLayout = (ViewGroup) inflater.inflate(R.layout.emoticon_grid, null);
				GridView gridView = (GridView) gridLayout.findViewById(R.id.emoticonGrid);
				ViewGroup.LayoutParams params = gridView.getLayoutParams();
				params.height = 50;
				gridView.setLayoutParams(params);
				// The tag holds the index of the page's first emoticon, e.g. page 2 gets 2 *
				// EMOTICONS_PER_PAGE; every grid shares the one adapter.
				gridView.setTag(i * EmoticonGridAdapter.EMOTICONS_PER_PAGE);
				gridView.setAdapter(_emoticonAdapter);
				// An indicator is added only when the pager accepts the page, keeping indicators
				// and pages in step.
				if (pagerAdapter.addView(gridLayout, i)) {
					// Create indicator for new page
											
					ImageView ivIndicator = new ImageView(getContext());
					ivIndicator.setImageDrawable(indImg);
					indImg = getEmoticonIndicatorOffImage();
					ivIndicator.setLayoutParams(indicatorParams);
					_emoticonIndicator.addView(ivIndicator);
				}
			}

			Rect visibleDisplay = new Rect();
			viewPager.getWindowVisibleDisplayFrame(visibleDisplay);

			// 60% of the visible width plus the page indicator
			int height = visibleDisplay.width() * 6 / 10 + _emoticonIndicator.getHeight();

			_emoticonSpacer = _rootView.findViewById(R.id.emoticonSpacer);
			// Not focusable, so the popup does not take key focus; onBackPressed dismisses it
			// instead.
			_emoticonWindow = new PopupWindow(emoticonLayout, visibleDisplay.width(), height, false);

			// need this to get the window to dismiss on back pressed
			_emoticonWindow.setBackgroundDrawable(new BitmapDrawable());

			// On every dismissal the button image is restored, the spacer removed and the flag
			// cleared. onKeyboardHide then leaves entry mode unless _toggledKeyboard was set
			// first.
			_emoticonWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					((ImageButton) _rootView.findViewById(R.id.chatEmoticons)).setImageResource(R.drawable.emoticons);
					_emoticonSpacer.setVisibility(View.GONE);
					_emoticonsShowing = false;
					onKeyboardHide();
				}
			});

			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Only the indicator at the selected position gets the on image; all others
					// get the off image.
					super.onPageSelected(position);

					// Change indicator image
				
					for (int i = 0; i < _emoticonIndicator.getChildCount(); i++) {
						((ImageView) _emoticonIndicator.getChildAt(i)).setImageDrawable(i == position ? getEmoticonIndicatorOnImage(): getEmoticonIndicatorOffImage());
					}
					_emoticonIndicator.requestLayout();
				}
			});

		}
	}

	private void createOnlineUsersWindow() {

		LayoutInflater inflater;
		try {
			inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View onlineUsersLayout = inflater.inflate(R.layout.online_users_popup, null);

			// Initial 420 x 600 px; the banner click resizes it to the chat list before showing.
			_onlineUsersWindow = new PopupWindow(onlineUsersLayout, 420, 600, true);
			// need this to get the window to dismiss on back pressed
			_onlineUsersWindow.setBackgroundDrawable(new BitmapDrawable());

			// any touch outside of window dismisses
			_onlineUsersWindow.setOutsideTouchable(true);
			_onlineUsersWindow.setAnimationStyle(android.R.anim.fade_in);
			_onlineUsersLV = (ExpandableListView) onlineUsersLayout.findViewById(R.id.onlineUserList);

			_onlineUsersLV.setOnGroupExpandListener(new OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					// Expanding a new group collapses the previous one, so at most one group stays
					// expanded.
					if (_onlineUsersExpandedGroup != groupPosition) {
						if (_onlineUsersExpandedGroup >= 0) {
							_onlineUsersLV.collapseGroup(_onlineUsersExpandedGroup);
						}
						_onlineUsersExpandedGroup = groupPosition;
					}

				}

			});

			_onlineUsersLV.setAdapter(_presenceAdapter);
			Button onlineUserCloseButton = (Button) onlineUsersLayout.findViewById(R.id.onlineUserCloseButton);
			onlineUserCloseButton.setOnClickListener(new OnClickListener() {
				/**
				 * simply closes the pop up
				 */
				@Override
				public void onClick(View v) {
					Log.v(TAG, "Close icon clicked");
					_onlineUsersWindow.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void insertEmoticon(EmoticonsJson.EmoticonsArrayEntry emoticon) {
		final EditText chatEntry = (EditText) _rootView.findViewById(R.id.chatEntry);
		// The selection is replaced by the shortcode and the cursor placed after it. For example,
		// "hi there" with 3..8 selected and ":)" gives "hi :)" with the cursor at 5.
		int cursorStart = chatEntry.getSelectionStart();
		int cursorEnd = chatEntry.getSelectionEnd();
		Log.v(TAG, "selection start = " + cursorStart + ", selection end = " + cursorEnd);
		chatEntry.setText(chatEntry.getText().replace(cursorStart, cursorEnd, emoticon.shortcode));
		chatEntry.setSelection(cursorStart + emoticon.shortcode.length());
	}

	/**
	 * @return the chat message ListView
	 */
	public ListView getListView() {
		return _listView;
	}

	public boolean isBlocked(String userIdentity) {
		// Needs a connected service; there is no null check here.
		return getChatService().isUserBlocked(userIdentity);
	}

	public File getEmoticonDir() {
		return getChatService().getEmoticonDir();
	}

	public AnimatedGIFDrawable getFromEmoticonImageCache(String uri) {
		// Returns null for a uri not cached since the last station change.
		return _emoticonImageCache.get(uri);
	}

	public void putToEmoticonImageCache(String uri, AnimatedGIFDrawable drawable) {
		_emoticonImageCache.put(uri, drawable);
	}

	@Override
	public void onSelected() {
		// Reconnects to the current station and scrolls to the newest row whenever the page is
		// selected.
		Log.v(TAG, "onSelected()");

		String stationIdentity = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
		changeStation(stationIdentity);
		
		scrollToEnd();
	}

	@Override
	public void onUnselected() {
		ChatService chatService = getChatService();
		// Stops the service's ping timer. Dismissing the emoticon popup also runs its dismiss
		// listener, which calls onKeyboardHide.
		if(chatService != null) {
			chatService.stopPingTimer();
		}
		Log.v("JSC", "chat page unselected!");
		if (_emoticonWindow != null)
			_emoticonWindow.dismiss();
	}

	@Override
	public void onNoLongerVisible() {
		ChatService chatService = getChatService();
		// Same as onUnselected, and also clears _isVisible.
		if(chatService != null) {
			chatService.stopPingTimer();
		}
		Log.v("JSC", "chat page not visible!");
		_isVisible = false;
		if (_emoticonWindow != null)
			_emoticonWindow.dismiss();
	}

	@Override
	public void onKeyboardShow() {
		// Enters entry mode: the page icons and mini on-air view are hidden, swipe paging is
		// disabled so swipes do not change page while typing, and the list jumps to the end.
		Log.v(TAG, "Showing keyboard");
		_activityCallback.hidePageIconHolder();
		_activityCallback.hideMiniOnAirView(false);

		_activityCallback.disableSwipePaging();
		
		showEntryButtons();
		_isKeyboardOpen = true;
		_forceScrollState = true;
		_listView.setSelection(_adapter.getCount());
	}

	private void showEntryButtons() {
		_rootView.findViewById(R.id.chatEmoticons).setVisibility(View.VISIBLE);
		_rootView.findViewById(R.id.chatSend).setVisibility(View.VISIBLE);
	}
	
	private void hideEntryButtons() {
		EditText chatEntry = (EditText) _rootView.findViewById(R.id.chatEntry);
		_rootView.findViewById(R.id.chatEmoticons).setVisibility(View.GONE);
		// The send button stays visible while the entry still holds text.
		if (chatEntry.getText().length() == 0) {
			_rootView.findViewById(R.id.chatSend).setVisibility(View.GONE);
		}
	}

	@Override
	public void onKeyboardHide() {
		Log.v(TAG, "On keyboard hide");
		// Entry mode ends only when the emoticon popup is not showing and no keyboard toggle is in
		// progress. The jump to the end and the clearing of _toggledKeyboard happen on every call.
		if (!_emoticonsShowing && !_toggledKeyboard) {

			Log.v(TAG, "Hiding keyboard");

			_activityCallback.showPageIconHolder();
			_activityCallback.showMiniOnAirView(false);
			_activityCallback.enableSwipePaging();


			hideEntryButtons();			
			_isKeyboardOpen = false;
			_weShowedKeyboard = false;
		}
		
		_forceScrollState = true;
		_listView.setSelection(_adapter.getCount());

		_toggledKeyboard = false;
	}

	@Override
	public boolean isKeyboardOpen() {
		// True if the input method is active on the entry, or if this controller toggled the
		// keyboard on without a tap on the entry.
		return _inputMethodManager.isActive(_rootView.findViewById(R.id.chatEntry)) || (!_clickedEntryBox && _weShowedKeyboard);
	}

	@Override
	public boolean onBackPressed() {

		Log.v(TAG, "On back pressed");
		// Returns true only when it dismissed an open emoticon popup; otherwise the toggle flag is
		// cleared and false lets the caller handle back.
		boolean handled = true;
		if (_emoticonWindow != null && _emoticonsShowing) {
			_emoticonWindow.dismiss();
			_forceScrollState = true;
			_listView.setSelection(_adapter.getCount());
		} else {
			_toggledKeyboard = false;
			handled = false;
		}

		return handled;
	}

	@Override
	public void onSizeChanged() {
		Log.v(TAG, "On size changed");
		// Resizes keep the newest row in view unless the user has scrolled back and no forced
		// scroll is pending.
		if (!_scrolledBack || _forceScrollState) {
			scrollToEnd();
		}
	}

	private class StationChatCallback extends ChatService.ChatServiceCallback {

		public StationChatCallback(ChatService chatService) {
			// Qualified superclass constructor call: ChatServiceCallback is an inner class of
			// ChatService, so the given service becomes its enclosing instance.
			chatService.super();
		}

		@Override
		protected void messageReceived(ChatMessage chatMessage, boolean isMale) {
			// Incoming messages go straight to the list adapter.
			_adapter.addMessage(chatMessage, isMale);
		}

		@Override
		protected void moderatorMessageReceived(ChatModeratorMessage moderatorMessage) {
			// When field a equals "warn" a warning is shown for station s; any other value, null
			// included, shows the ban dialog.
			if ("warn".equals(moderatorMessage.a)) {
				showWarnDialog(moderatorMessage.s);
			} else {
				showBanDialog(moderatorMessage.s);
			}
		}

		@Override
		protected void presenceReceived(ChatPresenceMessage chatPresenceMessage) {
			_presenceAdapter.addMessage(chatPresenceMessage);
		}

		@Override
		protected void connectionFailed() {
			// Posted to the UI handler. Clearing _currentStation makes changeStation treat the
			// station as new, so the lists are cleared and a new connection starts.
			getHandler().post(new Runnable() {
				public void run() {
					String stationIdentity = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
					_currentStation = null;
					changeStation(stationIdentity);
				}
			});
		}
	}

	/**
	 * Runs one connection attempt: spinner before, startStationChat in the background, result
	 * handling on the UI thread.
	 */
	private class ChangeStationTask extends AsyncTask<String, Boolean, Boolean> {
		private String	_stationIdentity;

		/*
		 * @see android.os.AsyncTask#onPreExecute()
		 * we are starting a new connection here so show the connecting spinner 
		 */
		@Override
		protected void onPreExecute() {
			showSpinner();
		}

		/*
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 * 
		 * Connects to a new stations chat rooom, setting the callback to be a StationChatCallback
		 * so the chat view receives any messages
		 * 
		 * just as a hint -- onPreExecute and onPostExection set the GUI so they MUST BE
		 * called on the main thread
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			// Only the first parameter is used; it is kept for logging and the ban dialog in
			// onPostExecute.
			_stationIdentity = params[0];
			// A new StationChatCallback is created on each attempt, and _chatHandler is passed
			// along for the service's use.
			return getChatService().startStationChat(_stationIdentity, new StationChatCallback(getChatService()), _chatHandler);
		}

		/*
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 * 
		 * dismisses the connection spinner and displays the chat list (if the connection
		 * was succesful).
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			dismissSpinner();
			if (result) {
				// The ping timer starts only if the chat view is on screen.
				if (_rootView.isShown())
					getChatService().startPingTimer();				
			} else {
				// A banned user gets the ban dialog. Any other failure shows the error view and
				// clears _currentStation, so Retry or the next changeStation starts from a clean
				// list.
				if (getChatService().isBanned()) {
					showBanDialog(_stationIdentity);
				} else {
					// Handle failure case...
					_rootView.findViewById(R.id.connectionErrorView).setVisibility(View.VISIBLE);
					_rootView.findViewById(R.id.chatList).setVisibility(View.GONE);
					_rootView.findViewById(R.id.chatEntryView).setVisibility(View.GONE);
					_currentStation = null;
				}
				Log.v(TAG, "Could not connect to station chat for " + _stationIdentity);
			}
		}

	}

	private Drawable getEmoticonIndicatorOffImage() {
		// Loaded once and reused by every off indicator, with 15 x 15 bounds.
		if (_emoticonIndicatorOffImage == null) {
			_emoticonIndicatorOffImage =  getContext().getResources().getDrawable(R.drawable.emoticon_indicator_off);
			int size = 15;
			_emoticonIndicatorOffImage.setBounds(0, 0, size, size);
		}
		return _emoticonIndicatorOffImage;
	}

	private Drawable getEmoticonIndicatorOnImage() {
		// Same lazy loading as the off image, for the selected-page indicator.
		if (_emoticonIndicatorOnImage == null) {
			_emoticonIndicatorOnImage =  getContext().getResources().getDrawable(R.drawable.emoticon_indicator_on);
			int size = 15;
			_emoticonIndicatorOnImage.setBounds(0, 0, size, size);
		}
		return _emoticonIndicatorOnImage;
	}

	private Drawable getABCImage() {
		// Loaded once with 35 x 35 bounds; the emoticon button shows it while the popup is open.
		if(_abcImage == null) {
			_abcImage =  getContext().getResources().getDrawable(R.drawable.abc);
			int size = 35;
			_abcImage.setBounds(0, 0, size, size);
		}
		return _abcImage;
	}

	public String getCurrentStationIdentity() {
		return _currentStation;
	}

	public Handler getHandler() {
		// The activity's UI-thread handler, separate from _chatHandler created in
		// onChatServiceConnected.
		return _activityCallback.getUiThreadHandler();
	}
	
	private void scrollToEnd() {
		// Selects position getCount(), the end of the list, and clears _scrolledBack so later
		// scrollList calls auto-scroll again.
		_listView.setSelection(_adapter.getCount());
		_scrolledBack = false;
	}
	
	private enum ListContents {
		CHAT,
		ONLINE,
	}

}
