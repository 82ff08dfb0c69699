/*
 * Replaces LocalActivityManager under Robolectric. Each tab id maps to an ActivityController and a
 * lifecycle level, and state holds the group's own level. startActivity makes a tab current and
 * raises it to the group's level. The dispatch calls move the group, and then the current tab or
 * every tab, through moveTo, the only place lifecycle steps are called.
 */
package com.pridevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: runs the activities that a TabActivity embeds as its tabs, as Android's
 * LocalActivityManager does in single mode (one resumed tab, the others kept). Robolectric cannot
 * launch embedded activities itself, and it fakes TabHost, TabActivity and ActivityGroup: the
 * nested shadows below put Android's own code back in place of those fakes.
 */
@Implements(LocalActivityManager.class)
public class EmbeddedActivities {

	/**
	 * Ordered levels, where 0 means not created or already destroyed. moveTo relies on this order
	 * to compare levels.
	 */
	private static final int CREATED = 1, STARTED = 2, RESUMED = 3;

	@RealObject
	private LocalActivityManager real;

	private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
	private final Map<String, Integer> states = new LinkedHashMap<>();
	private String current;
	/**
	 * The group's level as set by the dispatch calls. New and current tabs are brought to it.
	 */
	private int state;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = activities.get(id);
		// Leaving a resumed tab only pauses it, so it stays started and alive, as in single mode.
		if (current != null && !current.equals(id) && state == RESUMED) {
			moveTo(current, STARTED);
		}
		// filterEquals compares action, data, type, class, package and categories but not extras.
		// A differing intent destroys and rebuilds the tab, while a change in extras alone reuses
		// it.
		if (c != null && !c.get().getIntent().filterEquals(intent)) {
			moveTo(id, 0);
			activities.remove(id);
			c = null;
		}
		if (c == null) {
			try {
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			shadowOf(c.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
			activities.put(id, c);
			states.put(id, 0);
		}
		current = id;
		// Before dispatchCreate the level is 0, so a tab started then is only recorded, not
		// created.
		moveTo(id, state);
		return c.get().getWindow();
	}

	private void moveTo(String id, int to) {
		ActivityController<? extends Activity> c = activities.get(id);
		int from = states.get(id);
		// Steps run up and then down as needed. 0 to RESUMED runs create, start with postCreate,
		// and resume. RESUMED to CREATED runs pause then stop, and RESUMED to 0 adds destroy.
		if (from < CREATED && to >= CREATED) {
			c.create();
		}
		if (from < STARTED && to >= STARTED) {
			c.start().postCreate(null);
		}
		if (from < RESUMED && to == RESUMED) {
			c.resume();
		}
		if (from == RESUMED && to < RESUMED) {
			c.pause();
		}
		if (from >= STARTED && to < STARTED) {
			c.stop();
		}
		if (from >= CREATED && to < CREATED) {
			c.destroy();
		}
		states.put(id, to);
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : activities.get(current).get();
	}

	@Implementation
	protected String getCurrentId() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = activities.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
		this.state = CREATED;
	}

	@Implementation
	protected Bundle saveInstanceState() {
		// Nothing is saved, so a recreated group starts without tab state.
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		state = RESUMED;
		if (current != null) {
			moveTo(current, RESUMED);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		state = STARTED;
		if (current != null) {
			moveTo(current, STARTED);
		}
	}

	@Implementation
	protected void dispatchStop() {
		state = CREATED;
		for (String id : activities.keySet()) {
			// min keeps a tab already at 0 there rather than creating it.
			moveTo(id, Math.min(states.get(id), CREATED));
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (String id : activities.keySet()) {
			moveTo(id, 0);
		}
		// Levels of removed ids stay in states, but startActivity resets them to 0 when it
		// rebuilds a tab.
		activities.clear();
		current = null;
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}
}
