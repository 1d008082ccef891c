/*
 * Starts AppsFlyer tracking when the activity is created and sets JPY as the currency code. It
 * also stores the install source reported by the conversion listener as the Firebase Analytics
 * user property "install". Events go through the Tracker returned by getTracker, which forwards
 * them to the AppsFlyer singleton.
 */
package org.galmerix.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.galmerix.MogActivityEvent;

public class AppsFlyer implements MogActivityEvent.OnCreateListener {
	public class Tracker {
		/**
		 * The private constructor leaves AppsFlyer, through its tracker field, as the only place a
		 * Tracker is created.
		 */
		private Tracker() {}

		public void trackEvent(Context context, String eventName, Map eventValues) {
			AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValues);
		}
	}

	private Tracker tracker = new Tracker();
	public Tracker getTracker() { return tracker; }

	@Override
	public void onCreate(final Activity activity, Bundle savedInstanceState) {
		AppsFlyerLib.getInstance().startTracking(activity.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.getInstance().setCurrencyCode("JPY");
		AppsFlyerLib.getInstance().registerConversionListener(activity, new AppsFlyerConversionListener() {
			@Override
			public void onAppOpenAttribution(Map<String, String> conversionData) {
				// nop
			}

			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				String status = conversionData.get("af_status");
				// Comparing from the literal sends a null or unexpected af_status to "Unknown"
				// rather than throwing; a non-organic install stores media_source, which is null
				// if that key is absent.
				if ("Organic".equals(status)) {
					FirebaseAnalytics.getInstance(activity).setUserProperty("install", "Organic");
				} else if ("Non-organic".equals(status)) {
					String source = conversionData.get("media_source");
					FirebaseAnalytics.getInstance(activity).setUserProperty("install", source);
				} else {
					FirebaseAnalytics.getInstance(activity).setUserProperty("install", "Unknown");
				}
			}

			@Override
			public void onInstallConversionFailure(String errorMessage) {
				Log.d(AppsFlyerLib.LOG_TAG, "error getting conversion data: " + errorMessage);
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				Log.d(AppsFlyerLib.LOG_TAG, "error onAttributionFailure : " + errorMessage);
			}

		});
	}

}
