package com.pridevia;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Android lets an app that targets SDK 20 or lower, as the manifest does, bind a
 * service by an implicit intent. Robolectric always asks for an explicit one (and reports target
 * SDK 24 for this manifest), so this host lets implicit intents through.
 */
@Implements(className = "android.app.ContextImpl")
public class ImplicitServiceIntents extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
