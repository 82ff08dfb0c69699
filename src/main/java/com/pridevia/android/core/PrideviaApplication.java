package com.pridevia.android.core;

import android.app.Application;
import android.util.Log;

import com.pridevia.android.service.PrideviaSystemConfiguration;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.tracklist.StaticTrackDataCache;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

/**
 * This class is hosts system-wide interfaces.
 * 
 */

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class PrideviaApplication extends Application {

	private static final String TAG = PrideviaApplication.class.getSimpleName();

	/**
	 * Cache size for the image data loader.
	 */
	private final static long IMAGE_LOADER_CACHE_SIZE = 1024 * 1024L;
	
	/**
	 * Cache for the static data of all tracks the app has seen.
	 */
	private StaticTrackDataCache trackDataCache;
	
	/**
	 * Service that is used for tracking.
	 */
	private Tracking trackingService;

	/**
	 * Image data loader.
	 */
	private ImageLoader imageLoader;

	@Override
	public void onCreate() {
		
		super.onCreate();

		Log.i(TAG, "creating image loader with cache size " + IMAGE_LOADER_CACHE_SIZE);
		imageLoader = new ImageLoader(IMAGE_LOADER_CACHE_SIZE);
		trackDataCache = new StaticTrackDataCache(0);
		trackingService = new Tracking(this);

		// start the crash reporter and add in custom data
		ACRA.init(this);
		ErrorReporter er = ErrorReporter.getInstance();
		PrideviaSystemConfiguration prideviaSystemConfiguration = PrideviaSystemConfiguration.get(this);
		er.putCustomData("prideviaMachineId", prideviaSystemConfiguration.getMachineId());
		er.putCustomData("buildNumber", prideviaSystemConfiguration.getBuildSvnLastChangedRev());
		er.putCustomData("svnUrl", prideviaSystemConfiguration.getBuildSvnURL());
		PrideviaCrashReportSender prideviaCrashReportSender = new PrideviaCrashReportSender(prideviaSystemConfiguration.getPrideviaServer());
		er.setReportSender(prideviaCrashReportSender);

		// takeOff must precede the PushManager calls below, which use the airship set up here.
		UAirship.takeOff(this);
		Logger.logLevel = Log.VERBOSE;
		PushManager.enablePush();
		PushManager.shared().setIntentReceiver(PushNotificationIntentReceiver.class);
		PushManager.shared().setNotificationBuilder(new PrideviaPushNotificationBuilder(this));

	    
		// initialize the user properties
		PrideviaUserProperties.getInstance().load(this);
		// initialize the application properties
		PrideviaApplicationProperties.getInstance().load(this);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Get the image loader.
	 * 
	 * @return the image loader
	 */
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	@Override
	public Object getSystemService(String name) {
		// These names return the app's own objects to callers of getSystemService on the
		// application context. Any other name goes to the platform.
		if (ImageLoader.IMAGE_LOADER_SERVICE.equals(name)) {
			return imageLoader;
		} else if (StaticTrackDataCache.TRACK_DATA_CACHE_SERVICE.equals(name)) {
			return trackDataCache;
		} else if (Tracking.TRACKING_SERVICE.equals(name)) {
			return trackingService;
		} 
		return super.getSystemService(name);
	}
}
