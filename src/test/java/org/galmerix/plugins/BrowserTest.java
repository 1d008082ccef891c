/*
 * Tests Browser against Robolectric's package manager and started-activity queue. It covers which
 * package an opened URL goes to, store links with their web fallback, the in-app WebView overlay
 * with its reports and close paths, and the review dialog. handle registers a resolve result for
 * one exact VIEW intent. started reads the next queued intent as action, data and package, or null
 * when nothing is queued.
 */
package org.galmerix.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.List;

import org.galmerix.MogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * JUnit creates a new instance per test method, so each test gets a freshly set-up activity
	 * and an empty started queue.
	 */
	private final MogActivity activity = Robolectric.setupActivity(MogActivity.class);

	// the device's part: an app in package packageName handles this URL
	private void handle(String url, String packageName) {
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = packageName;
		handler.activityInfo.name = packageName + ".Main";
		// The resolve result is tied to this exact intent, so the URL must equal the one Browser
		// builds. Registering the same URL again adds a further result.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), handler);
	}

	private String started() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getAction() + " " + intent.getData() + " " + intent.getPackage();
	}

	@Test
	public void openUrlStartsTheDefaultHandlerForTheUrl() {
		handle("https://example.com/", "com.example.browser");
		Browser.openUrl(activity, "https://example.com/");
		assertEquals(Intent.ACTION_VIEW + " https://example.com/ com.example.browser", started());
		// no handler, or no default: the system chooser (package "android") answers the resolve
		Browser.openUrl(activity, "mygame://level/2");
		// No handler exists for this scheme, so the intent goes out with no package.
		assertEquals(Intent.ACTION_VIEW + " mygame://level/2 null", started());
		// The android entry is registered first, so the resolve answers with it even though a
		// browser is also registered, and the intent again has no package.
		handle("https://example.org/", "android");
		handle("https://example.org/", "com.example.browser");
		Browser.openUrl(activity, "https://example.org/");
		assertEquals(Intent.ACTION_VIEW + " https://example.org/ null", started());
	}

	@Test
	public void storeAndReviewOpenTheAppsStorePage() {
		handle("market://details?id=org.galmerix", "com.example.store");
		Browser.openAppInStore(activity, "org.galmerix");
		assertEquals(Intent.ACTION_VIEW + " market://details?id=org.galmerix com.example.store", started());
		// openReview goes to the same store page as openAppInStore.
		Browser.openReview(activity, "org.galmerix");
		assertEquals(Intent.ACTION_VIEW + " market://details?id=org.galmerix com.example.store", started());
		// without a store app the page opens on the web
		handle("https://play.google.com/store/apps/details?id=org.other", "com.example.browser");
		Browser.openAppInStore(activity, "org.other");
		assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=org.other com.example.browser", started());
	}

	@Test
	public void theInAppBrowserReportsItsPageAndBackOrCloseRemovesIt() {
		Recorder engine = new Recorder();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Browser.openUrlInApp(activity, "https://example.com/help", engine.as(""));
		// Opening the in-app browser clears the GL view's system UI flags. Closing it sets the
		// hidden navigation bar again, as checked below.
		assertEquals(0, activity.getGlSurfaceView().getSystemUiVisibility());
		Browser.InAppBrowser browser = (Browser.InAppBrowser) activity.getLayout().getChildAt(1);
		WebView page = (WebView) browser.getChildAt(0);
		assertEquals("https://example.com/help", shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageStarted(page, "https://example.com/help", null);
		client.onPageFinished(page, "https://example.com/help");
		// The proxy answers every WebResourceRequest method with false, and the error argument is
		// null.
		client.onReceivedError(page, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false), null);

		// The first back key is consumed by the browser, which detaches itself from the layout.
		assertTrue(activity.dispatchKeyEvent(back));
		assertNull(browser.getParent());
		assertNotEquals(0, activity.getGlSurfaceView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// With the browser gone, a second back adds no call, so the expected list ends with a
		// single close report, 1.
		activity.dispatchKeyEvent(back);
		assertEquals(List.of("[0]", "[2]", "[3]", "[1]"), engine.calls);

		Browser.openUrlInApp(activity, "https://example.com/help", engine.as(""));
		browser = (Browser.InAppBrowser) activity.getLayout().getChildAt(1);
		// Child 1 of the browser view is its close control. Clicking it removes the browser and
		// reports close, 1, once more.
		browser.getChildAt(1).performClick();
		assertEquals(1, activity.getLayout().getChildCount());
		assertEquals(List.of("[0]", "[2]", "[3]", "[1]", "[1]"), engine.calls);
	}

	@Test
	public void theReviewDialogOpensTheStorePageOnOkOnly() {
		handle("market://details?id=org.galmerix", "com.example.store");
		// The negative button runs first, then the positive one. Only the positive click starts an
		// intent, so exactly one store intent is queued at the end.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			Browser.openReviewDialog(activity, "org.galmerix", "Enjoying it?", "Please rate us", "Rate", "Later");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Enjoying it?", shadowOf(dialog).getTitle().toString());
			assertEquals("Please rate us", shadowOf(dialog).getMessage().toString());
			assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(button).performClick();
			// Idling lets the posted click handling and dismissal run before isShowing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
		assertEquals(Intent.ACTION_VIEW + " market://details?id=org.galmerix com.example.store", started());
		// Nothing else is queued, which shows the negative button started nothing.
		assertNull(started());
	}
}
