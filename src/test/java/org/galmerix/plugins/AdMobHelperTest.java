/*
 * Tests AdMobHelper: how the device id is derived, how banner and rewarded-video events map to
 * engine callbacks, and the overlay shown around pause and resume. Each expected call string is a
 * callback name followed by its arguments. The timing test moves private timestamps back by
 * reflection instead of waiting, and advances the main looper by hand to reach the interstitial's
 * close.
 */
package org.galmerix.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.galmerix.MogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdMobHelperTest {
	// the engine's native side (stubs/mog.c), which shows the resume interstitial
	static { System.load(new File("target/libmog.so").getAbsolutePath()); }

	@Test
	public void deviceIdIsTheUppercaseMd5OfAndroidIdOrEmpty() {
		MogActivity activity = Robolectric.setupActivity(MogActivity.class);
		// A null ANDROID_ID yields the empty string and not a digest.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("", AdMobHelper.getDeviceId(activity));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android3");
		// The expected value is 32 uppercase hex digits, the form the test name states.
		assertEquals("04D10E88D56F51DEA0B6D54D3E6F92CF", AdMobHelper.getDeviceId(activity));
	}

	@Test
	public void adEventsReachTheirCallbacksAndAFailurePassesItsCodeAndText() {
		Recorder engine = new Recorder();
		AdListener listener = AdMobHelper.createAdListener(engine.as("loaded"), engine.as("failed"),
				engine.as("opened"), engine.as("closed"), engine.as("left"));
		listener.onAdLoaded();
		// Codes 0 to 3 each have their own text. Code 4 falls outside them and gets the generic
		// unknown text.
		for (int code = 0; code <= 4; code++) listener.onAdFailedToLoad(code);
		listener.onAdOpened();
		// onAdClicked and onAdImpression have no entry in the expected list, so they must stay
		// silent.
		listener.onAdClicked();
		listener.onAdImpression();
		listener.onAdLeftApplication();
		listener.onAdClosed();
		assertEquals(List.of("loaded[]",
				"failed[0, Something happened internally; for instance, an invalid response was received from the ad server.]",
				"failed[1, The ad request was invalid; for instance, the ad unit ID was incorrect.]",
				"failed[2, The ad request was unsuccessful due to network connectivity.]",
				"failed[3, The ad request was successful, but no ad was returned due to lack of ad inventory.]",
				"failed[4, Unknown error.]",
				"opened[]", "left[]", "closed[]"), engine.calls);
	}

	@Test
	public void rewardedVideoEventsReachTheirCallbacksAndARewardPassesTypeThenAmount() {
		Recorder engine = new Recorder();
		RewardedVideoAdListener listener = AdMobHelper.createRewardedVideoAdListener(engine.as("loaded"),
				engine.as("failed"), engine.as("opened"), engine.as("started"), engine.as("closed"),
				engine.as("rewarded"), engine.as("left"));
		listener.onRewardedVideoAdLoaded();
		// 7 is not a known code, so its failure text is the unknown one.
		listener.onRewardedVideoAdFailedToLoad(7);
		listener.onRewardedVideoAdOpened();
		listener.onRewardedVideoStarted();
		// Completion reports nothing. Only onRewarded reports, passing the type before the amount.
		listener.onRewardedVideoCompleted();
		listener.onRewarded(new RewardItem() {
			@Override public String getType() { return "coins"; }
			@Override public int getAmount() { return 50; }
		});
		listener.onRewardedVideoAdLeftApplication();
		listener.onRewardedVideoAdClosed();
		assertEquals(List.of("loaded[]", "failed[7, Unknown error.]", "opened[]", "started[]", "rewarded[coins, 50]",
				"left[]", "closed[]"), engine.calls);
	}

	/**
	 * Moves a private long timestamp back by millis, so AdMobHelper measures that much extra
	 * elapsed time without the test waiting. The field name must match exactly, or
	 * getDeclaredField throws.
	 */
	private static void rewind(AdMobHelper helper, String field, long millis) throws Exception {
		Field time = AdMobHelper.class.getDeclaredField(field);
		time.setAccessible(true);
		time.setLong(helper, time.getLong(helper) - millis);
	}

	@Test
	public void aLongPauseCoversTheGameUntilTheResumeInterstitialCloses() throws Exception {
		ActivityController<MogActivity> controller = Robolectric.buildActivity(MogActivity.class);
		AdMobHelper helper = new AdMobHelper();
		controller.get().registerActivityEventListener(helper);
		controller.setup();
		ViewGroup layout = controller.get().getLayout();

		controller.pause();
		// Within 10 s of launch a pause adds no overlay, so the layout holds only the GL view.
		assertEquals("no overlay within 10 s of start", 1, layout.getChildCount());
		controller.resume();

		// Moving launchTime back by 10 s makes the next pause count as past the start window.
		rewind(helper, "launchTime", 10_000);
		controller.pause();
		// onPause is called once more on top of the controller's pause. The layout still holds a
		// single overlay, so a repeated pause does not stack overlays.
		helper.onPause(controller.get());
		assertEquals(2, layout.getChildCount());
		ViewGroup overlay = (ViewGroup) layout.getChildAt(1);
		assertEquals("Loading ..", ((TextView) overlay.getChildAt(0)).getText().toString());
		// The overlay consumes touches, so taps while it shows do not reach the game below.
		assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		controller.resume();
		// A resume less than 30 s after the pause removes the overlay.
		assertEquals("back within 30 s", 1, layout.getChildCount());

		controller.pause();
		// Moving pauseTime back by 30 s makes this resume count as a long pause, so the overlay
		// stays over the game.
		rewind(helper, "pauseTime", 30_000);
		controller.resume();
		assertEquals(2, layout.getChildCount());
		// At 299 ms the overlay is still present, and after 1 ms more it is gone, which pins the
		// close to 300 ms of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
		assertEquals(2, layout.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("the interstitial closed", 1, layout.getChildCount());
	}
}
