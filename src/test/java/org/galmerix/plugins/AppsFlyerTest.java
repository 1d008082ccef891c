/*
 * Tests the AppsFlyer plugin. Its onCreate must configure AppsFlyerLib with JPY as the currency
 * and a dev key set. The conversion listener it registers must write an install property into
 * Firebase Analytics' shared preferences. Its tracker must pass events to the SDK.
 */
package org.galmerix.plugins;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.galmerix.MogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
	/**
	 * The plugin is registered before setup so that its onCreate runs during setup.
	 */
	private static MogActivity start(AppsFlyer appsFlyer) {
		ActivityController<MogActivity> controller = Robolectric.buildActivity(MogActivity.class);
		controller.get().registerActivityEventListener(appsFlyer);
		return controller.setup().get();
	}

	/**
	 * The conversion listener that AppsFlyer.onCreate registered with AppsFlyerLib, read from the
	 * SDK's private field (by a handle: reflection would load field types of SDK parts not here).
	 */
	private static AppsFlyerConversionListener registeredListener() throws Throwable {
		// privateLookupIn grants access to a private static field of AppsFlyerLib, and
		// findStaticGetter reads it by name and declared type. A mismatch in either throws.
		return (AppsFlyerConversionListener) MethodHandles.privateLookupIn(AppsFlyerLib.class, MethodHandles.lookup())
				.findStaticGetter(AppsFlyerLib.class, "\u02cf\u0971", AppsFlyerConversionListener.class).invoke();
	}

	@Test
	public void onCreateStartsTrackingInYenAndConversionDataSetsTheInstallProperty() throws Throwable {
		MogActivity activity = start(new AppsFlyer());
		assertEquals("JPY", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.CURRENCY_CODE));
		assertNotNull(AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));

		AppsFlyerConversionListener listener = registeredListener();
		SharedPreferences properties = activity.getSharedPreferences(FirebaseAnalytics.PREFERENCES, 0);
		// A conversion failure leaves the install property unset.
		listener.onInstallConversionFailure("timeout");
		assertNull(properties.getString("install", null));
		listener.onInstallConversionDataLoaded(Map.of("af_status", "Organic"));
		assertEquals("Organic", properties.getString("install", null));
		// For a non-organic install the media source is stored instead of the status.
		listener.onInstallConversionDataLoaded(Map.of("af_status", "Non-organic", "media_source", "twitter_int"));
		assertEquals("twitter_int", properties.getString("install", null));
		// A status other than the two known ones stores Unknown.
		listener.onInstallConversionDataLoaded(Map.of("af_status", "pending"));
		assertEquals("Unknown", properties.getString("install", null));
	}

	@Test
	public void trackedEventsGoToAppsFlyer() throws Exception {
		AppsFlyer appsFlyer = new AppsFlyer();
		MogActivity activity = start(appsFlyer);
		appsFlyer.getTracker().trackEvent(activity, "af_level_achieved", Map.of("af_level", 3));

		// AppsFlyer records the event on its own thread before sending it.
		SharedPreferences sdk = activity.getSharedPreferences("appsflyer-data", 0);
		// Polls at most 100 times at 50 ms each, about five seconds in all, and stops as soon as
		// the SDK's own preferences hold an event name.
		for (int i = 0; i < 100 && sdk.getString("prev_event_name", null) == null; i++) Thread.sleep(50);
		assertEquals("af_level_achieved", sdk.getString("prev_event_name", null));
	}
}
