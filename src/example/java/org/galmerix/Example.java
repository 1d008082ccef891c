/*
 * Drives MogActivity under Robolectric and calls each plugin's entry points in turn, printing
 * whatever comes back. The three event plugins are registered before setup, because MogActivity
 * does not replay events to late listeners. Each callback is built by print and echoes its
 * argument array. printStarted takes one intent off the shadow's started-activity queue, so every
 * call that opens another app is followed by exactly one printStarted. The run ends by pausing,
 * stopping and destroying the activity, so the plugins' pause and destroy hooks also fire.
 */
package org.galmerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galmerix.plugins.AdMobHelper;
import org.galmerix.plugins.AppsFlyer;
import org.galmerix.plugins.Browser;
import org.galmerix.plugins.IAPManager;
import org.galmerix.plugins.NativeAlert;
import org.galmerix.plugins.OneSignalPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: Android launches MogActivity on Robolectric, and this does the engine's part, calling the
 * plugins' entry points with callbacks that print what they receive. Run by the README's start
 * command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	static { System.load(new File("target/libmog.so").getAbsolutePath()); }

	/**
	 * Builds a callback that prints its name and the arguments it got. deepToString is used so
	 * that nested arrays among the arguments print their contents and not an identity.
	 */
	private static MogFunction print(final String name) {
		return args -> System.out.println(name + " <- " + Arrays.deepToString(args));
	}

	// the device's part: an app that handles VIEW intents for a scheme
	private static void install(ShadowPackageManager packageManager, String packageName, String scheme) {
		// The component name is built from the package, so com.example.browser gives
		// com.example.browser.Main. The component is added as an activity first, so the filter
		// below has an activity to attach to.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		packageManager.addActivityIfNotPresent(component);
		// Matches VIEW intents in the default category for one scheme, which is what an implicit
		// VIEW intent for a URL of that scheme is resolved against.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packageManager.addIntentFilterForActivity(component, filter);
	}

	private static void printStarted(MogActivity activity) {
		// getNextStartedActivity removes the intent from the queue, so each call prints the next
		// one. Call this only after something was started, since an empty queue gives null here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		System.out.println("  started: " + intent.getAction() + " " + intent.getData() + " in " + intent.getPackage());
	}

	@Test
	public void run() throws Exception {
		// buildActivity creates the activity without running its lifecycle, so listeners can be
		// registered before setup triggers onCreate.
		ActivityController<MogActivity> controller = Robolectric.buildActivity(MogActivity.class);
		MogActivity activity = controller.get();
		activity.registerActivityEventListener(new AdMobHelper());
		activity.registerActivityEventListener(new AppsFlyer());
		activity.registerActivityEventListener(new OneSignalPlugin());
		// setup runs create, start and resume, so every registered plugin sees onCreate and
		// onResume here. Child 0 of the layout is the GL surface view.
		controller.setup();
		System.out.println("MogActivity started, layout holds " + activity.getLayout().getChildAt(0));

		// Sets the secure ANDROID_ID so that getDeviceId has an input to derive its value from.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		System.out.println("getDeviceId -> " + AdMobHelper.getDeviceId(activity));

		Map<String, Object> values = new HashMap<>();
		values.put("af_revenue", 120);
		new AppsFlyer().getTracker().trackEvent(activity, "af_purchase", values);
		System.out.println("trackEvent af_purchase sent");

		NativeAlert.show(activity, "Notice", "Maintenance at 3:00");
		// ShadowAlertDialog keeps the most recently shown dialog, which is how the title and
		// message are read back.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("NativeAlert.show -> " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());

		// install gives the https and market schemes one handling package each, so the VIEW
		// intents below resolve to a named package.
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		install(packageManager, "com.example.browser", "https");
		install(packageManager, "com.example.store", "market");
		Browser.openUrl(activity, "https://example.com/news");
		System.out.println("openUrl https://example.com/news");
		printStarted(activity);
		Browser.openAppInStore(activity, "org.galmerix");
		System.out.println("openAppInStore org.galmerix");
		printStarted(activity);

		// openUrlInApp puts its view at layout child 1, above the GL view, and child 0 of that
		// view is the WebView. The WebView client's page events are then fired by hand.
		Browser.openUrlInApp(activity, "https://example.com/help", print("openUrlInApp"));
		WebView page = (WebView) ((Browser.InAppBrowser) activity.getLayout().getChildAt(1)).getChildAt(0);
		shadowOf(page).getWebViewClient().onPageStarted(page, "https://example.com/help", null);
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://example.com/help");
		// The back key passes through MogActivity's key listeners, where the in-app browser
		// consumes it. BrowserTest expects this to report a close and remove the view.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Browser.openReviewDialog(activity, "org.galmerix", "Enjoying it?", "Please rate us", "Rate", "Later");
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("openReviewDialog -> " + shadowOf(review).getTitle() + " / " + shadowOf(review).getMessage());
		// The button's click handling is posted to the main looper, so the looper is idled before
		// the started intent is read.
		review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		printStarted(activity);

		// the store's catalogue, held by the billing stand-in
		BillingClient.catalogue.put("gems100", new SkuDetails("{\"productId\":\"gems100\",\"price\":\"¥120\","
				+ "\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\",\"title\":\"100 Gems\",\"description\":\"A bag of gems\"}"));
		// The product map holds productId and productType, and its id matches the catalogue entry
		// above.
		Map<String, Object> product = new HashMap<>();
		product.put("productId", "gems100");
		product.put("productType", IAPManager.IAPProductType.Consumable);
		IAPManager iap = new IAPManager(activity);
		// An empty public key makes every purchase count as verified, as IAPManagerTest checks.
		// Results reach the printing callback as numbered events.
		iap.initialize(List.of(product), "", print("IAPManager"));
		iap.purchase("gems100");
		iap.restore();

		// Tearing down calls onPause and onDestroy on the registered plugins. IAPManagerTest shows
		// that destroy ends the billing connection.
		controller.pause().stop().destroy();
		System.out.println("MogActivity destroyed");
	}
}
