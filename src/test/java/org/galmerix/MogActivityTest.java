/*
 * Checks MogActivity under Robolectric. setup must put the GL view first in the layout with the
 * navigation bar hidden and deliver lifecycle events in order, each to listeners of its type. Key
 * dispatch must stop at the first consuming listener and tolerate removal during dispatch.
 */
package org.galmerix;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MogActivityTest {
	@Test
	public void startsWithTheGlViewAndHandsEachEventToListenersOfItsType() {
		List<String> events = new ArrayList<>();
		ActivityController<MogActivity> controller = Robolectric.buildActivity(MogActivity.class);
		MogActivity activity = controller.get();
		// Each cast picks the sub-interface the lambda implements, and that decides the only event
		// it will receive.
		activity.registerActivityEventListener((MogActivityEvent.OnCreateListener) (a, b) -> events.add("create"));
		activity.registerActivityEventListener((MogActivityEvent.OnPauseListener) a -> events.add("pause"));
		activity.registerActivityEventListener((MogActivityEvent.OnResumeListener) a -> events.add("resume"));
		activity.registerActivityEventListener((MogActivityEvent.OnDestroyListener) a -> events.add("destroy"));
		controller.setup();

		assertSame(activity.getGlSurfaceView(), activity.getLayout().getChildAt(0));
		assertNotEquals(0, activity.getGlSurfaceView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		controller.pause().stop().destroy();
		// stop has no listener type, so it leaves no entry. resume precedes pause because setup
		// ends in the resumed state.
		assertEquals(List.of("create", "resume", "pause", "destroy"), events);
	}

	@Test
	public void aConsumedKeyGoesNoFurtherAndAListenerMayRemoveItselfMeanwhile() {
		List<String> events = new ArrayList<>();
		MogActivity activity = Robolectric.setupActivity(MogActivity.class);
		activity.registerActivityEventListener(new MogActivityEvent.DispatchKeyEventListener() {
			@Override public boolean dispatchKeyEvent(android.app.Activity a, KeyEvent e) {
				events.add("once");
				// Removing itself during dispatch works because dispatchKeyEvent iterates a copy.
				// The second key then no longer reaches this listener.
				activity.removeActivityEventListener(this);
				return false;
			}
		});
		// events.add returns true, so this lambda consumes every key and the after listener is
		// never reached.
		activity.registerActivityEventListener((MogActivityEvent.DispatchKeyEventListener) (a, e) -> events.add("consumer"));
		activity.registerActivityEventListener((MogActivityEvent.DispatchKeyEventListener) (a, e) -> events.add("after"));

		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		assertTrue(activity.dispatchKeyEvent(key));
		assertTrue(activity.dispatchKeyEvent(key));
		assertEquals(List.of("once", "consumer", "consumer"), events);
	}
}
