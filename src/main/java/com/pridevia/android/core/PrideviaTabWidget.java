/*
 * Hosts the app's tabbed screens under a shared title bar that holds a menu button, a station
 * banner and a play button sized from the screen width. Each tab is registered with an Intent kept
 * in a tag-to-Intent map, so navigation works by rewriting that Intent's extras and then switching
 * tabs. A stack of saved extras bundles gives back-button history, and deep-link intents can
 * auto-tune a station. Game-service requests finish in transport callbacks whose UI work is posted
 * through a Handler that is shut down in onDestroy. Guard flags keep the welcome and error screens
 * from being launched twice until their results come back.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevia.android.buttons.MenuButton;
import com.pridevia.android.core.api.GetStationPropertiesRequest;
import com.pridevia.android.core.api.GetTunerStateRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.SetCurrentStationRequest;
import com.pridevia.android.core.api.Station;
import com.pridevia.android.core.api.Track;
import com.pridevia.android.core.api.UpdateLocalStationDataRequest;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.GameService;
import com.pridevia.android.service.GameService.ErrorState;
import com.pridevia.android.service.PrideviaUserCredentials;
import com.pridevia.android.service.LocalStateManager;
import com.pridevia.controllers.PrideviaPlayerController;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;
import com.pridevia.utils.PrideviaImageLoader;
import com.pridevia.utils.PrideviaToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class PrideviaTabWidget extends AbstractPrideviaTabActivity {
	protected static final String TAG = "PrideviaTabWidget";

	public static final double TITLE_BAR_SCREEN_HEIGHT_RATIO = 0.1075;

	/**
	 * Request codes that let onActivityResult tell the welcome-screen result apart from the
	 * error-screen result.
	 */
	private static final int AUTHENTICATE_REQUEST = 1;
	private static final int HANDLE_ERROR = 2;
	public static boolean enablePopups = false;

	/**
	 * Tab tags used with the TabHost and as keys of tabHostTagIntentMap; only the tuner and vote
	 * tags are ever recorded as the root tab.
	 */
	private static final String VOTE_TAB_TAG = "vote";
	private static final String STATION_TUNER_TAB_TAG = "stationTuner";	
	private static final String FAVORITES_TAB_TAG = "favorites";
	private static final String PROFILE_TAB_TAG = "profile";
	private static final String SEARCH_TAB_TAG = "search";
	private static final String HISTORY_TAB_TAG = "history";
	private static final String OPTIONS_TAB_TAG = "options";
	private static final String ABOUT_PRIDEVIA_TAB_TAG = "about";
	private static final String HOW_TO_PLAY_TAB_TAG = "howToPlay";

	
	
	private ImageLoader imageLoader;
	
	/**
	 * Last root tab (tuner or vote) selected through setCurrentTabByTag; back presses from other
	 * tabs with no history return here. onCreate selects the tuner tab, so this is set before any
	 * back press.
	 */
	private String rootTabTag ;

	private MenuButton menuButton;
	private View menu;
	private PopupWindow menuPopup;

	private View playButtonContainer;
	private ImageView stationBanner;
	private ImageView onAirLabel;
	private TextView stationBannerText;
	private RelativeLayout windowLayout;

	/**
	 * Pending auto-tune identity taken from a launch or new intent, consumed once by
	 * onReadyAndVisible; needsLocalStationDataUpdate is true when it came from a "newstation" host
	 * and the local data must be refreshed first.
	 */
	private String autoTuneStation = null;
	private boolean needsLocalStationDataUpdate;
	
	/**
	 * Holds the Intent passed to addTab for each tag so navigation code can read and replace its
	 * extras before switching to that tab.
	 */
	private Map<String, Intent> tabHostTagIntentMap = new HashMap<String, Intent>();
	/**
	 * Service callbacks post their UI work through this handler; shutdownLocalHandler sets it to
	 * null so later posts are dropped.
	 */
	private Handler h = new Handler ();
	/**
	 * Guard flags: set when the error or welcome screen is started for result, and cleared only in
	 * onActivityResult.
	 */
	private boolean errorActivityStarted;
	private boolean welcomeActivityStarted;
	private PrideviaImageLoader jImageLoader;
	/**
	 * Makes the initial banner fetch happen once; resetStationHeader clears it so it can run again
	 * after logout.
	 */
	private boolean firstTimeStartupStationBannerUpdated;
	private PrideviaPlayerController playerController;
	private View searchItem;
	private View tunerItem;
	private View profileItem;
	private View favoritesItem;
	private View historyItem;
	private View optionsItem;

	/**
	 * One listener instance, so the same object is registered in onReadyAndVisible and
	 * unregistered in onNoLongerVisible.
	 */
	private GameStateResponder gameStateResponder = new GameStateResponder();
	
	private Tracking tracking;
	
	private void dismissMenu() {
		menuButton.dismissPopup();
	}
	
    /**
     * Search needs a current station; without one a toast is shown instead. The menu is dismissed
     * in both cases.
     */
    public void onSearchClick(View v) {
		if (PrideviaUserProperties.getInstance().hasCurrentStation()) {
			setCurrentTabByTagClearHistory(SEARCH_TAB_TAG);	
		} else {
			PrideviaToast.makeText(this, "Please choose your Pridevia station!", Toast.LENGTH_SHORT).show();
		}
		dismissMenu();
    }

    public void onTunerClick(View v) {
    	// Navigation to the tuner is tracked only when the user leaves the vote tab.
    	if (getCurrentTabTag().equals(VOTE_TAB_TAG)) {
    		tracking.logEvent(Tracking.Event.NAVIGATION_TUNER);    		
    	}
        setCurrentTabByTagClearHistory(STATION_TUNER_TAB_TAG);
        dismissMenu();
    }


	/**
	 * Inflates the main menu, wires six items to tab switches that clear history, and wraps the
	 * menu in a PopupWindow owned by menuButton. menuButton must already be set by
	 * configureTitleBar, or setPopup fails.
	 */
	protected void buildStationMenu() {
		LayoutInflater layoutInflater = getLayoutInflater();
		menu = layoutInflater.inflate(R.layout.main_menu, null);

		searchItem = menu.findViewById(R.id.searchItem);
		searchItem.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) {
				onSearchClick(v);
			}

		});
		
		tunerItem = menu.findViewById(R.id.tunerItem);
		tunerItem.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) {
				onTunerClick(v);
			}

		});
        
        profileItem = menu.findViewById(R.id.profileItem);
        profileItem.setOnClickListener(new View.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		setCurrentTabByTagClearHistory(PROFILE_TAB_TAG);
        		dismissMenu();
        	}
        	
        });
        
        favoritesItem = menu.findViewById(R.id.favoritesItem);
        favoritesItem.setOnClickListener(new View.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		setCurrentTabByTagClearHistory(FAVORITES_TAB_TAG);
        		dismissMenu();
        	}
        });
        
        historyItem = menu.findViewById(R.id.historyItem);
        historyItem.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// History, like search, needs a current station, and the menu closes either way.
	    		if (PrideviaUserProperties.getInstance().hasCurrentStation()) {
	    			setCurrentTabByTagClearHistory(HISTORY_TAB_TAG);
	    		} else {
	    			PrideviaToast.makeText(PrideviaTabWidget.this, "Please choose your Pridevia station!", Toast.LENGTH_SHORT).show();
	    		}
	    		dismissMenu();
			}
        	
        });
        
        optionsItem = menu.findViewById(R.id.optionsItem);
        optionsItem.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) {
				setCurrentTabByTagClearHistory(OPTIONS_TAB_TAG);
				dismissMenu();
			}

		});
        
        
        View root = menu.findViewById(R.id.mainMenuContainer);

        // The popup is built on the inner container, but its content is then replaced by the whole
        // inflated menu view.
        menuPopup = new PopupWindow(root);
		menuButton.setPopup(menuPopup);
		menuPopup.setHeight(LayoutParams.WRAP_CONTENT);
		menuPopup.setWidth(LayoutParams.WRAP_CONTENT);
		menuPopup.setOutsideTouchable(true);
		menuPopup.setTouchable(true);
		menuPopup.setAnimationStyle(android.R.style.Animation_Dialog);
		// A non-null background drawable is what lets the outside-touch setting dismiss the popup
		// on older platform versions.
		menuPopup.setBackgroundDrawable(new BitmapDrawable());
		menuPopup.setContentView(menu);
		

	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.firstTimeStartupStationBannerUpdated = false;
		this.tabHostTagIntentMap.clear();
		this.errorActivityStarted = false;
		this.welcomeActivityStarted = false;
		this.tracking = Tracking.get(this);
		
		imageLoader = ImageLoader.get(this);
		jImageLoader = new PrideviaImageLoader(this);
		// The game service connection is requested here; GameService lookups elsewhere return null
		// until it is available, so every caller checks for null.
		GameStateManager.getInstance().connectGameService(this);
		
		Log.v(TAG, "onCreate " + this);
		setContentView(R.layout.tab_layout);
        // configureTitleBar must run before buildStationMenu, because it assigns menuButton, which
        // buildStationMenu uses.
        configureTitleBar();
		buildStationMenu();

		SharedPreferences userPrefs = getSharedPreferences(PrideviaUserProperties.FILE_NAME, MODE_PRIVATE);
		// This listener only logs the changed key.
		userPrefs.registerOnSharedPreferenceChangeListener( new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				Log.v(TAG, "key: " + key + " has new preference");
			}
		});
		
		// User properties are loaded before any tab activity is created, so tabs can read the
		// current station.
		PrideviaUserProperties.getInstance().load(this);
		   
	    addTab(VOTE_TAB_TAG, new Intent().setClass(this, PrideviaStationActivity.class));
	    addTab(STATION_TUNER_TAB_TAG, new Intent().setClass(this, StationTunerTabActivity.class));
	    addTab(FAVORITES_TAB_TAG, new Intent().setClass(this, FavoritesActivity.class));
	    addTab(SEARCH_TAB_TAG, new Intent().setClass(this, SearchActivity.class));
	    addTab(PROFILE_TAB_TAG, new Intent().setClass(this, ProfileActivity.class));
	    addTab(HISTORY_TAB_TAG, new Intent().setClass(this, HistoryActivity.class));
	    addTab(OPTIONS_TAB_TAG, new Intent().setClass(this, OptionsActivity.class));
	    addTab(ABOUT_PRIDEVIA_TAB_TAG, new Intent().setClass(this, AboutPrideviaActivity.class));
	    addTab(HOW_TO_PLAY_TAB_TAG, new Intent().setClass(this, HowToPlayActivity.class));
	    
	    final TabHost tabHost = getTabHost();
	    LinearLayout.LayoutParams tabWidgetParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    tabHost.getTabWidget().setLayoutParams(tabWidgetParams);
	    
	    // The tuner is the starting tab; selecting it also sets rootTabTag.
	    setCurrentTabByTagClearHistory(STATION_TUNER_TAB_TAG);
	    setVolumeControlStream (AudioManager.STREAM_MUSIC);
		Intent startIntent = getIntent();
		Log.v(TAG, "start intent is " + startIntent.getAction() + " data " + startIntent.getData());
		
		// The "newstation" host is checked first. For example, a VIEW intent whose host is
		// "newstation" with last segment "abc" gives "abc" and sets the refresh flag; a "station"
		// host gives the identity without the refresh.
		autoTuneStation = getAutoTuneNewStation(startIntent);
		if (autoTuneStation != null) {
			needsLocalStationDataUpdate = true;
		} else {
			autoTuneStation = getAutoTuneStation(startIntent);
		}
		Log.v(TAG, "autotune station " + autoTuneStation );		
		// When no stored credentials are found, the welcome screen opens for result over the tabs.
		if (!userAuthenticated()) {
			launchWelcomeActivity();
		}



	}

	/**
	 * Sizes the title bar from the display width. Example: a width of 1080 gives a banner of
	 * (int)720.36 = 720 by (int)(720/4.744) = 151, buttons of (int)(151*0.872) = 131 high by
	 * (int)(131*1.1) = 144 wide, and a bar of 151+10+5 = 166 high.
	 */
	private void configureTitleBar() {
        menuButton = (MenuButton)findViewById(R.id.menuButton);
        playButtonContainer = findViewById(R.id.playButtonContainer);
        stationBannerText = (TextView)findViewById(R.id.headerStationName);
        
        
    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
   
        int displayWidth = displayMetrics.widthPixels;
        
		int newBannerWidth = (int)(displayWidth * 0.667);
		int newBannerHeight = (int) (newBannerWidth / 4.744);
   
        // Copying the inflated layout params keeps the XML sizes before the height, width, margin
        // and alignment rules are overridden.
        RelativeLayout.LayoutParams menuButtonLayoutParams = new RelativeLayout.LayoutParams( menuButton.getLayoutParams());

        menuButtonLayoutParams.height = (int)(newBannerHeight * 0.872);
        menuButtonLayoutParams.width = (int)(menuButtonLayoutParams.height * 1.1);
        menuButtonLayoutParams.leftMargin = 5;
        
        menuButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        menuButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
    	menuButton.setLayoutParams(menuButtonLayoutParams);
        
        RelativeLayout.LayoutParams playButtonLayoutParams = new RelativeLayout.LayoutParams(playButtonContainer.getLayoutParams());

        playButtonLayoutParams.height = (int)(newBannerHeight * 0.872);
        playButtonLayoutParams.width = (int)(playButtonLayoutParams.height * 1.1);
        playButtonLayoutParams.rightMargin = 5;
        
        playButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        playButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
    	playButtonContainer.setLayoutParams(playButtonLayoutParams);

    	// The player controller is created after the play container has its final size and drives
    	// the play button inside it.
    	playerController = new PrideviaPlayerController(this, playButtonContainer);

        stationBanner = (ImageView)findViewById(R.id.stationBanner);

        
        RelativeLayout.LayoutParams stationBannerLayoutParams = new RelativeLayout.LayoutParams(stationBanner.getLayoutParams());
        stationBanner.setScaleType(ScaleType.CENTER_CROP );
        stationBannerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        stationBannerLayoutParams.height = newBannerHeight;
        stationBannerLayoutParams.width = newBannerWidth;
        stationBannerLayoutParams.topMargin = 0;
        stationBannerLayoutParams.bottomMargin = 0;
        stationBanner.setLayoutParams(stationBannerLayoutParams);

        
        windowLayout = (RelativeLayout)findViewById(R.id.windowLayout);
        LinearLayout.LayoutParams windowLayoutParams = new LinearLayout.LayoutParams(windowLayout.getLayoutParams());
        // banner height plus top and bottom shadow
        windowLayoutParams.height = newBannerHeight + 10 + 5;
        windowLayoutParams.width = LayoutParams.FILL_PARENT;
        windowLayout.setLayoutParams(windowLayoutParams);
        
        onAirLabel = (ImageView)findViewById(R.id.onAirLabel);



	}
	
	/**
	 * Starts the welcome screen only when it is not already pending; the flag is cleared when its
	 * result arrives.
	 */
	void launchWelcomeActivity() {
		if (!welcomeActivityStarted) {
			Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
			startActivityForResult (welcomeIntent,  AUTHENTICATE_REQUEST);
			welcomeActivityStarted = true;
		}
	}
	

	/**
	 * Registers a tab with a hidden, empty indicator view, so no tab strip is shown and tabs are
	 * reached only through code. The same Intent is stored in the map for later extras rewrites.
	 */
	void addTab (String tag, Intent intent) {
	    View emptyIndicator = new View(this);
	    emptyIndicator.setVisibility(View.GONE);
	    final TabHost tabHost = getTabHost();

	    TabHost.TabSpec tabSpec= tabHost.newTabSpec(tag)
	                      .setIndicator(emptyIndicator)
	                      .setContent(intent);
	    tabHost.addTab(tabSpec);
	    tabHostTagIntentMap.put(tag, intent);
 
	}
	
	/**
	 * Returns the last path segment of an ACTION_VIEW URI whose host is "station". It returns null
	 * for other actions, hosts or a missing URI, and for intents relaunched from recent history,
	 * so an old deep link is not replayed.
	 */
	String getAutoTuneStation(Intent startIntent) {
		String retval = null;
		
		if ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			Log.i(TAG, "intent from history, ignoring autotune data ");
		} else {
			String action = startIntent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = startIntent.getData();
				if (uri != null) {
					Log.i(TAG, "host " + uri.getHost() + " Path segments " + uri.getPathSegments());
					String uriHost = uri.getHost();
					if ("station".equals(uriHost)) {
						retval = uri.getLastPathSegment();
					}
				}
			}
		}
		return retval;
	}
	
	/**
	 * Same rules as getAutoTuneStation, but it matches the "newstation" host.
	 */
	String getAutoTuneNewStation(Intent startIntent) {
		String retval = null;
		
		if ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			Log.i(TAG, "intent from history, ignoring autotune data ");
		} else {
			String action = startIntent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = startIntent.getData();
				if (uri != null) {
					Log.i(TAG, "host " + uri.getHost() + " Path segments " + uri.getPathSegments());
					String uriHost = uri.getHost();
					if ("newstation".equals(uriHost)) {
						retval = uri.getLastPathSegment();
					}
				}
			}
		}
		return retval;
	}
	
	/**
	 * Fetches the station's properties and tunes only when the result is true and exactly one
	 * station comes back. Tuning is posted to the handler so it runs on the handler's thread, and
	 * a transport failure does nothing.
	 */
	void doAutoTuneStation(final String stationIdentity) {
		GameService gs = getGameService();
		if (gs != null) {
			gs.startRequest(new GetStationPropertiesRequest(stationIdentity), new PrideviaTransportCallback<GetStationPropertiesRequest, GetStationPropertiesRequest.Response>() {
	
				@Override
				public void onTransportSuccess(
						GetStationPropertiesRequest request,
						GetStationPropertiesRequest.Response response) {
					Log.v(TAG, "get station properties transport success " + response.result + " stations length " + response.stations.length);
					if (response.result && response.stations.length == 1) {
						final PrideviaStation stationToTune = new PrideviaStation(response.stations[0]);
						Log.i(TAG, "received station properties " + stationToTune.getName());
						postToLocalHandler(new Runnable() {

							@Override
							public void run() {
								tuneStation (stationToTune);								
							}

						});
					}
				}
	
				@Override
				public void onTransportFailure(
						GetStationPropertiesRequest request) {
					
				}});
		}
	}
	
	/**
	 * Synchronized with shutdownLocalHandler, so a post either reaches the live handler or is
	 * skipped once h is null.
	 */
	private synchronized void postToLocalHandler (Runnable action) {
		if (h != null) {
			h.post(action);
		}
	}
	
	/**
	 * Takes and clears h under the lock, then drops queued runnables outside it, so no posted UI
	 * work runs after destruction.
	 */
	private void shutdownLocalHandler() {
		Handler copyHandler;

		synchronized (this) {
			copyHandler = h;
			h = null;
		}
		
		if (copyHandler != null) {
			copyHandler.removeCallbacksAndMessages(null);
		}
		
	}
	
	/**
	 * Runs when the activity is ready and visible. A missing-credentials error opens the welcome
	 * screen and any other error opens the error screen. A pending auto-tune is then consumed
	 * exactly once, or else the initial banner is fetched. Game-state listeners are registered
	 * here and removed in onNoLongerVisible.
	 */
	@Override
	public void onReadyAndVisible () {
		super.onReadyAndVisible();
		GameService gs = getGameService();
		if (gs != null && gs.getCurrentErrorState().size() != 0) {
			if (gs.getCurrentErrorState().contains(ErrorState.NO_USER_CREDENTIALS)) {
				if (!welcomeActivityStarted) {				
					launchWelcomeActivity();
				}
			} else {
				if (!errorActivityStarted) {				
					startErrorActivity();
				}					
			}
		}
		if (autoTuneStation != null) {
			if (needsLocalStationDataUpdate) {
				doAutoTuneStationAfterLocalStationDataUpdate(autoTuneStation);
			} else {
				doAutoTuneStation(autoTuneStation);
			}
			// Clearing both fields means a later return to visibility does not tune the same
			// station again.
			needsLocalStationDataUpdate = false;
			autoTuneStation = null;
		} else if (!firstTimeStartupStationBannerUpdated) {
			updateStationBannerOnInitialStartup();
		}
		playerController.onTuneStation();
		GameStateManager.getInstance().registerOnAirMyRocketLaunchedListener(gameStateResponder);
		GameStateManager.getInstance().registerOnNumberRocketsBombsUpdatedListener(gameStateResponder);
	}

	@Override
	public void onNoLongerVisible() {
		GameStateManager.getInstance().unregisterOnAirMyRocketLaunchedListener(gameStateResponder);
		GameStateManager.getInstance().unregisterOnNumberRocketsBombsUpdateListener(gameStateResponder);
	}
	
	 /**
	  * The flag is set before the request, so a missing station, missing service or failed request
	  * is not retried. A successful response stores the station name and posts the header update
	  * with its broadcasting state.
	  */
	 void updateStationBannerOnInitialStartup() {
		 if (!firstTimeStartupStationBannerUpdated) {
			 firstTimeStartupStationBannerUpdated = true;
			 final String currentStationIdentity = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
			 GameService gs = getGameService();
			 if (gs != null && currentStationIdentity != null) {
				 
					gs.startRequest(new GetTunerStateRequest(currentStationIdentity), new PrideviaTransportCallback<GetTunerStateRequest, GetTunerStateRequest.Response>() {

						@Override
						public void onTransportSuccess(	GetTunerStateRequest request, GetTunerStateRequest.Response response) {
							if (response.result) {
								// The station may be missing from the returned tuner state; in
								// that case nothing is updated.
								final Station s = response.tunerState.stationIdentityStationMap.get(currentStationIdentity);
								if (s != null) {
									PrideviaUserProperties.getInstance().setCurrentStationName(s.name);
									final boolean isBroadcasting = response.tunerState.broadcastingStationIdentities.contains(currentStationIdentity);
									postToLocalHandler(new Runnable() {

										@Override
										public void run() {
											updateStationHeader(s.identity, s.name, isBroadcasting);											
										}

									});
								}
							}							
						}

						@Override
						public void onTransportFailure(	GetTunerStateRequest request) {
							
						}});
			 }
		 }
	}

	String getCurrentTabTag() {
		return getTabHost().getCurrentTabTag();
	}
	
	Intent getTabIntent (String tabTag) {
		return tabHostTagIntentMap.get(tabTag);
	}
	
	// history/back button navigation support is kind of crude
	// essentially each push/get/clear operation has to be encoded in the 
	// currently implemented tabs at varying amounts of abstraction.
	// the TabWidget hierarchy controls tab level navigation
	// but the individual tab roots implement history using bundles
	// stored in the intent
	
	Stack<Bundle> navigationHistory = new Stack<Bundle>();
	
	/**
	 * Saves a copy of the current tab's extras, plus the key "tabHostViewTag" naming that tab,
	 * onto the stack. The current tab must have an Intent in the map, which addTab ensures for
	 * every registered tab.
	 */
	void pushNavigationHistory () {
		String currentTabTag = getCurrentTabTag();
		Intent currentTabIntent = getTabIntent(currentTabTag);
	
		Bundle savedExtras = new Bundle();	
		Bundle currentExtras = currentTabIntent.getExtras();
		if (currentExtras != null) {
			savedExtras.putAll(currentExtras);
		}
		savedExtras.putString("tabHostViewTag", currentTabTag);
		navigationHistory.push(savedExtras);
	}
	
	boolean hasNavigationHistory () {
		return !navigationHistory.empty();
	}
	
	void clearNavigationHistory() {
		navigationHistory.clear();
	}
	
	/**
	 * Restores the most recent entry: it removes the tab-tag key so the tab does not see it, puts
	 * the rest back as that tab's extras, and switches with back navigation flagged. It returns
	 * false when the stack is empty.
	 */
	boolean popNavigationHistory() {
		boolean retval;
		
		if (!navigationHistory.empty()) {
			retval = true;
			Bundle prevData = navigationHistory.pop();
			String prevTabTag = prevData.getString("tabHostViewTag");
			prevData.remove("tabHostViewTag");
			
			setNewIntentExtras (prevTabTag, prevData);
			setCurrentTabByTag(prevTabTag, true);
			
		} else {
			retval = false;
		}
		
		return retval;
		
	}
	
	
	/**
	 * The two replaceExtras calls leave the tab's Intent holding only newExtras, or no extras when
	 * newExtras is null. The tag must be one passed to addTab, or the map returns null.
	 */
	void setNewIntentExtras (String tag, Bundle newExtras) {
		Intent intent = getTabIntent(tag);
		Log.v(TAG, "setNewIntentExtras setting extras: " + newExtras + " for intent " + intent + " tag=" + tag);
		intent.replaceExtras((Bundle)null);
		intent.replaceExtras(newExtras);		
	}
	
	/**
	 * History must be pushed before the extras are replaced. When tag is the current tab, the
	 * other order would save the new extras instead of the ones being left.
	 */
	void setCurrentTabByTagPushHistory (String tag, Bundle newExtras) {
		pushNavigationHistory();
		setNewIntentExtras(tag, newExtras);
		setCurrentTabByTag(tag, false);
	}
	
	/**
	 * Used for top-level moves from the menu: history is dropped and the target tab starts with no
	 * extras.
	 */
	void setCurrentTabByTagClearHistory (String tag) {
		clearNavigationHistory();
		setNewIntentExtras(tag, null);
		setCurrentTabByTag(tag, false);
	}
	
	/**
	 * For "newstation" links the local station data is refreshed first, and the station is tuned
	 * only after a successful response. A failure is only logged.
	 */
	private void doAutoTuneStationAfterLocalStationDataUpdate(final String station) {
		GameService gs = getGameService();
		if (gs != null) {
			gs.startRequest( new UpdateLocalStationDataRequest(), new PrideviaTransportCallback<UpdateLocalStationDataRequest, UpdateLocalStationDataRequest.Response>() {

				@Override
				public void onTransportSuccess(
						UpdateLocalStationDataRequest request,
						UpdateLocalStationDataRequest.Response response) {
					postToLocalHandler(new Runnable() {

						@Override
						public void run() {
							doAutoTuneStation(station);							
						}
						
					});
					
				}

				@Override
				public void onTransportFailure(
						UpdateLocalStationDataRequest request) {
					Log.w(TAG, "problem updating local station data. Autotune failed");
				}
				
			});
		}
	}

	
	@Override
	protected void onNewIntent (Intent intent) {
		// These locals shadow the fields of the same name. The fields are written only when tuning
		// has to wait for visibility.
		String autoTuneStation = null;
		Uri uri = intent.getData();
		Log.v(TAG, "on new intent: " + intent.getAction() + " data: " + uri);
		setIntent(intent);
		
		boolean needsLocalStationDataUpdate = false;
		autoTuneStation = getAutoTuneNewStation(intent);
		if (autoTuneStation != null) {
			needsLocalStationDataUpdate = true;
		} else {
			autoTuneStation = getAutoTuneStation(intent);
		}

		// When visible, a station link is tuned immediately and the method returns without
		// deep-link routing. Otherwise it is stashed for onReadyAndVisible, and routing below
		// still runs.
		if (autoTuneStation != null) {
			if (isReadyAndVisible()) {
				if (needsLocalStationDataUpdate) {
					doAutoTuneStationAfterLocalStationDataUpdate(autoTuneStation);
				} else {
					doAutoTuneStation(autoTuneStation);
				}
				return;
			} else {
				this.autoTuneStation = autoTuneStation;
				this.needsLocalStationDataUpdate = needsLocalStationDataUpdate;
			}
		}
		
		// Routes "jelliradio" links by authority to a tab, pushing history so back returns here.
		// For example, a "favorites" link takes its first path segment as the user identity and
		// reads the display name from the intent extras.
		if (uri != null && "jelliradio".equals(uri.getScheme())) {
			if ("favorites".equals(uri.getAuthority())) {
			
				List<String> segs = uri.getPathSegments();
				String userIdentity = (segs.isEmpty()) ? null : segs.get(0);
				String userDisplayName = intent.getStringExtra("userDisplayName");
				Bundle newExtras = new Bundle();
				newExtras.putString("userIdentity", userIdentity);
				newExtras.putString("userDisplayName", userDisplayName);			
				setCurrentTabByTagPushHistory(FAVORITES_TAB_TAG, newExtras);
			} else if ("artist".equals(uri.getAuthority())) {
			
				List<String> segs = uri.getPathSegments();
				String artistUrl = (segs.isEmpty()) ? null : segs.get(0);
				String artistName = intent.getStringExtra("artistName");
				Bundle newExtras = new Bundle();
				newExtras.putString("artistUrl", artistUrl);
				newExtras.putString("artistName", artistName);			
				setCurrentTabByTagPushHistory(SEARCH_TAB_TAG, newExtras);
		
			} else if ("about".equals(uri.getAuthority())) {
			
				Bundle newExtras = new Bundle();			
				setCurrentTabByTagPushHistory(ABOUT_PRIDEVIA_TAB_TAG, newExtras);
			} else if ("howToPlay".equals(uri.getAuthority())) {
				
				Bundle newExtras = new Bundle();			
				setCurrentTabByTagPushHistory(HOW_TO_PLAY_TAB_TAG, newExtras);
			}
						
		
		}
		
	}
	
	boolean isCurrentTabTag (String tag) {
		return getTabHost().getCurrentTabTag().equals(tag);
	}
	
	/**
	 * Choosing tuner or vote also makes it the root for back navigation. After the switch, a tab
	 * activity that implements PrideviaActivityExtension is told to re-read its Intent and whether
	 * this is back navigation.
	 */
	void setCurrentTabByTag (String tag, boolean isBackNavigation) {
		if (STATION_TUNER_TAB_TAG.equals(tag) || VOTE_TAB_TAG.equals(tag)) {
			rootTabTag = tag;
		}
		getTabHost().setCurrentTabByTag(tag);

		if (getCurrentActivity() instanceof PrideviaActivityExtension) {
			PrideviaActivityExtension a =  (PrideviaActivityExtension)getCurrentActivity();
			a.onNewIntentInTabContext(isBackNavigation);
		}
	}

	/**
	 * Checks run in a fixed order: an open menu closes first, then saved history is popped, then
	 * vote goes back to tuner, tuner finishes the activity, and any other tab returns to the root.
	 * Example: vote, then search from the menu, then back gives vote, back again gives tuner, and
	 * a third back finishes.
	 */
	@Override
    public void onBackPressed() {
		Log.i(TAG, "on back pressed");
		if (menuButton.isChecked()) {
			Log.i(TAG, "on back pressed dismissing popup");
			menuButton.dismissPopup();
		} else if (hasNavigationHistory()) {
			popNavigationHistory();
		} else if (isCurrentTabTag(VOTE_TAB_TAG)) {
			tracking.logEvent(Tracking.Event.NAVIGATION_TUNER);
			setCurrentTabByTag(STATION_TUNER_TAB_TAG, true);
		} else if (isCurrentTabTag(STATION_TUNER_TAB_TAG)) {
			finish();
		} else {
			setCurrentTabByTag (rootTabTag, true);
		}    	
    }    
     
    
    /**
     * Builds a tab spec whose indicator is an empty LinearLayout with the icon as its background,
     * when an icon is given.
     */
    protected TabSpec createTabSpec(Drawable icon, String tag,	Intent intent) {
        View indicator = new LinearLayout(this);
        
        if (icon != null) {
        	indicator.setBackgroundDrawable(icon);
        }
    	
    	TabSpec tabSpec = getTabHost().newTabSpec(tag).setIndicator(indicator).setContent(intent);
    	
    	return tabSpec;
    }    

	/**
	 * Resets the header, which also re-enables the initial banner fetch. It then returns to the
	 * tuner with history cleared, stops playback, logs the user out of the game service and shows
	 * the welcome screen.
	 */
	public void logout() {
		resetStationHeader();
		setCurrentTabByTagClearHistory(STATION_TUNER_TAB_TAG);
		AudioPlaybackService ps = getAudioPlaybackService();
		if (ps != null) {
			ps.stop();
		}
		GameService gs = getGameService();
		if (gs != null) {
			gs.logoutCurrentUser();
		}
		launchWelcomeActivity();
	}
	

	    /**
	     * Each result clears its guard flag so that screen can be launched again. Cancel from
	     * either screen stops playback and finishes. The error screen's NEED_LOGIN_STATE_RESET
	     * leads to logout.
	     */
	    @Override
	    protected void onActivityResult (int requestCode, int resultCode,
	            Intent data) {
	    	
	    	if (requestCode == AUTHENTICATE_REQUEST) {
	    		welcomeActivityStarted = false;
	    		Log.i(TAG,  "AUTHENTICATE REQUEST returned with result " + resultCode);
	    		// Results other than cancel, such as RESULT_OK, only clear the guard flag.
	    		if (resultCode == Activity.RESULT_CANCELED) {
	    			stop();	
	    		}
	    	} else if (requestCode == HANDLE_ERROR) {
	    		errorActivityStarted = false;
	    		Log.i(TAG,  "HANDLE ERROR returned with result " + resultCode);
	    		if (resultCode == Activity.RESULT_CANCELED) {
	    			stop();
	    		} else if (resultCode == ErrorDialogActivity.NEED_LOGIN_STATE_RESET) {
	    			logout();
	    		}
	    	}
	    }

	/**
	 * Stops playback and clears the game service error state before finishing, so the service does
	 * not keep the error for its next client.
	 */
	private void stop() {
		AudioPlaybackService ps = getAudioPlaybackService();
		if (ps != null) {
			ps.stop();
		}
		GameService gs = getGameService();
		if (gs != null) {
			gs.resetErrorState();
		}
		finish();
	}




	
	
	/**
	 * The user counts as signed in when a credentials object is stored in the local state manager.
	 */
	private boolean userAuthenticated() {
		return LocalStateManager.sharedInstance(this).getObject(PrideviaUserCredentials.class) != null;
	}
	
	@Override
	public void onAudioPlaybackServiceConnected(AudioPlaybackService playbackService) {
		playerController.onAudioPlaybackServiceConnected(playbackService);
	}
    
    @Override
    protected void onResume () {
    	super.onResume();
   
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Opens the tracking session here; onStop closes it.
    	tracking.onStartSession(this);
    	
		//timed events - Radio Station Playback
		AudioPlaybackService audioService = getAudioPlaybackService();
		// When the playback service is connected but idle, a STREAM_STOPPED event is logged;
		// onStop ends it under the same idle condition.
		if  ((audioService != null) 
				&& !audioService.isPlaying()) {
			Tracking.get(getAudioPlaybackService()).logEvent(Tracking.Event.STREAM_STOPPED);
		}		
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	tracking.onEndSession(this);

    	//timed events - Radio Station Playback
		AudioPlaybackService audioService = getAudioPlaybackService();
		if  ((audioService != null) 
				&& !audioService.isPlaying()) {
			Tracking.get(getAudioPlaybackService()).endTimedEvent(Tracking.Event.STREAM_STOPPED);
	       
		}
    }
    
    @Override
    protected void onDestroy() {
    	// The handler is shut down before the game service is disconnected, so queued callbacks
    	// never touch a destroyed activity.
    	playerController.close();
    	shutdownLocalHandler();
    	GameStateManager.getInstance().disconnectGameService();
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Saves user properties on every pause; onCreate loads them.
    	PrideviaUserProperties.getInstance().save(this);
    }    
    
    public void hideTabs() {
    	 findViewById(R.id.tabcontainer).setVisibility(View.GONE);
    }
    
    public void showTabs() {
    	 findViewById(R.id.tabcontainer).setVisibility(View.VISIBLE);
    }
    
	/**
	 * Station clicks and vote-button clicks both hide the tab container and open the vote tab with
	 * history cleared.
	 */
	public void onStationClick(View view) {
    	findViewById(R.id.tabcontainer).setVisibility(View.GONE);
    	setCurrentTabByTagClearHistory(VOTE_TAB_TAG);
	}

    public void onVoteButtonClick( View view ) {
    	Log.v(TAG, "onVoteButtonClick");
    	findViewById(R.id.tabcontainer).setVisibility(View.GONE);
    	setCurrentTabByTagClearHistory(VOTE_TAB_TAG);
    }    

	/**
	 * The hardware menu key acts like a tap on the menu button.
	 */
	public void notifyMenuPressed(int keyCode, KeyEvent event) {
		menuButton.performClick();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		boolean retval = false;
		
		// The menu key is reported as handled; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			notifyMenuPressed(keyCode, event);
			retval = true;
		} else {
			retval =  super.onKeyDown(keyCode, event);
		}
		
		return retval;
	}

	/**
	 * Does nothing unless the station and both services are present. It sets the station on the
	 * server without a callback, stores it as current, updates the header and opens the vote tab's
	 * on-air page.
	 */
	protected void tuneStation(PrideviaStation station) {
		Log.v(TAG, "tuneStation is called");
		GameService gs = getGameService();
		AudioPlaybackService ps = getAudioPlaybackService();
		if (station != null && gs != null && ps != null) {			
			String newStationIdentity = station.getIdentity();
			gs.startRequest (new SetCurrentStationRequest(newStationIdentity));			
			PrideviaUserProperties.getInstance().setCurrentStationIdentity(newStationIdentity);
			PrideviaUserProperties.getInstance().setCurrentStationName(station.getName());
			updateStationHeader (station.getIdentity(), station.getName(), station.isBroadcasting());
			showVoteTabAndSetPage(PrideviaStationActivity.ON_AIR_PAGE_ID);
			
			Log.v(TAG, "audio playback service is playing " + ps.isPlaying());
			Log.v(TAG, "currently playing station " + ps.getCurrentStationIdentity());
			playerController.onTuneStation();
			// A stream starts only when autostart is on or something is already playing, and it is
			// restarted only for a different station. Example: playing "A" and tuning "B" plays B,
			// while tuning "A" again leaves the stream alone.
			if (playerController.isAutoStart() || ps.isPlaying()) {
				if (!ps.isPlaying() || !ps.getCurrentStationIdentity().equals(newStationIdentity)) {
					Log.v(TAG, "playing new stream " + newStationIdentity);
					ps.playStationStream (newStationIdentity, station.getName());
				}
							
			}

		}

	}
	
	
	/**
	 * The page id is added to the vote Intent's existing extras rather than replacing them, then
	 * history is cleared and the tab is shown.
	 */
	private void showVoteTabAndSetPage(int pageId) {
		getTabIntent(VOTE_TAB_TAG).putExtra(PrideviaStationActivity.TARGET_PAGE_ID_INTENT_KEY, pageId);
		clearNavigationHistory();
		setCurrentTabByTag(VOTE_TAB_TAG, false);
	}
	
	/**
	 * Shows the default header text with no banner image and no on-air label.
	 */
	private void resetStationHeader() {
		firstTimeStartupStationBannerUpdated = false;
		stationBannerText.setText(R.string.default_station_header_text);
		onAirLabel.setVisibility(View.INVISIBLE);
		stationBanner.setImageDrawable(null);		
	}
	
	/**
	 * The name is shown as text until a banner loads. Any earlier load is cleared first, so a slow
	 * banner for a previous station cannot replace this one. Only a valid URL is loaded, and on
	 * success the text is removed and the on-air label follows the broadcasting state. On error or
	 * cancel the text stays.
	 */
	private void updateStationHeader (final String stationIdentity, final String stationName, final boolean isBroadcasting) {
		
		Log.i(TAG, "update station header is called");
		stationBannerText.setText (stationName);
		GameService gs = getGameService();
		if (gs != null) {
			String bannerUrl = gs.getStationImageRemoteUrl (stationIdentity, "navigation-header@2x.png");
			Log.i(TAG, "banner url is " + bannerUrl);
			jImageLoader.clear();
			if (bannerUrl != null  && URLUtil.isValidUrl(bannerUrl)) {
				jImageLoader.load(new PrideviaImageLoader.Request(stationBanner, bannerUrl) {

		            @Override
		            public void onSuccess() {
		            	stationBannerText.setText(null);
		            	onAirLabel.setVisibility((isBroadcasting)? View.VISIBLE : View.INVISIBLE);
		            }

		            @Override
		            public void onError() {
		            	
		            }

					@Override
					public void onCancelled() {
						
					}
		        });
			}
		}
	}

	/**
	 * Reacts only while visible. When hidden, onReadyAndVisible checks the service's current error
	 * state later and opens the matching screen.
	 */
	@Override
	public void onGameServiceErrorSet(ErrorState error) {
		super.onGameServiceErrorSet(error);
		Log.i(TAG, "onGameServiceErrorSet " + error);
		if (isVisible()) {
			if (error == ErrorState.NO_USER_CREDENTIALS) {
				launchWelcomeActivity();
			} else {
				startErrorActivity();
			}
		}

	}

	/**
	 * Opens the error dialog for result at most once until onActivityResult clears the flag.
	 */
	private void startErrorActivity() {
		if (!errorActivityStarted) {				
			Intent errorActivity = new Intent(this, ErrorDialogActivity.class);
			startActivityForResult(errorActivity,HANDLE_ERROR );	
			errorActivityStarted = true;
		}        
	}

	@Override
	public void onGameServiceErrorClear(ErrorState error) {
		super.onGameServiceErrorClear(error);	
		
	}
	
	
	
	/**
	 * Receives game-state events while the activity is visible. It shows a dialog when the user's
	 * rocket goes on air and stores updated rocket and bomb counts.
	 */
	private class GameStateResponder 
		implements GameStateManager.OnAirMyRocketLaunchedListener,
					GameStateManager.OnNumberRocketsBombsUpdatedListener {



		@Override
		public void onAirMyRocketLaunched(final PrideviaStation s, final Track t) {
			// Names the station and the track's title and artist. Both buttons only dismiss the
			// dialog.
			final AlertDialog boom = new AlertDialog.Builder(PrideviaTabWidget.this).create();
	        boom.setMessage("Your rocket is now playing on " + s.getName() + "\n\n" +t.title + " by " + t.artist);
	        boom.setIcon(R.drawable.pridevia_authentication_logo);
	        boom.setButton(DialogInterface.BUTTON_POSITIVE, "Bring me there", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.v(TAG, "bring me to my rocket!");
					boom.dismiss();
				}


	        });
	        
	        boom.setButton(DialogInterface.BUTTON_NEGATIVE, "No Thanks", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.v(TAG, "no thanks");
					boom.dismiss();
				}


	        });
	        boom.show();	
		}



		@Override
		public void onNumberRocketsBombsUpdated(int numRockets, int numBombs) {
			// The counts are only stored in user properties, which onPause saves.
			PrideviaUserProperties.getInstance().setCurrentNumRockets(numRockets);
			PrideviaUserProperties.getInstance().setCurrentNumBombs(numBombs);
		}

	}



}
