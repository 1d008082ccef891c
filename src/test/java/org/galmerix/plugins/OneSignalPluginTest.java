/*
 * Runs MogActivity through start-up under Robolectric with a OneSignalPlugin registered
 * beforehand, asserts that its window got attached, then reads two private fields of OneSignal's
 * current init builder by reflection to check the display option and the unsubscribe setting.
 */
package org.galmerix.plugins;

import static org.junit.Assert.*;

import com.onesignal.OneSignal;

import java.lang.reflect.Field;

import org.galmerix.MogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OneSignalPluginTest {
	/**
	 * Throws NoSuchFieldException, failing the test, if the builder has no field of that name.
	 */
	private static Object setting(OneSignal.Builder builder, String name) throws Exception {
		Field field = OneSignal.Builder.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(builder);
	}

	@Test
	public void onCreateInitialisesOneSignalAndTheActivityStillStarts() throws Exception {
		ActivityController<MogActivity> controller = Robolectric.buildActivity(MogActivity.class);
		// Registered before setup() so that the listener is in place when onCreate runs.
		controller.get().registerActivityEventListener(new OneSignalPlugin());
		assertTrue(controller.setup().get().getWindow().getDecorView().isAttachedToWindow());

		OneSignal.Builder builder = OneSignal.getCurrentOrNewInitBuilder();
		assertEquals(OneSignal.OSInFocusDisplayOption.Notification, setting(builder, "mDisplayOption"));
		assertEquals(true, setting(builder, "mUnsubscribeWhenNotificationsAreDisabled"));
	}
}
