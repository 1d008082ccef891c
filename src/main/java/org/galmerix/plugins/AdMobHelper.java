/*
 * Builds AdMob listeners that forward ad events to MogFunction callbacks, derives an upper-case
 * MD5 device ID from ANDROID_ID, and, as an activity lifecycle listener, covers the game with a
 * touch-blocking "Loading .." overlay when the app is paused. onCreate records the activity and
 * launch time, and onPause adds the overlay to the MogActivity layout and stamps the pause time.
 * onResume either drops the overlay after a short absence or, after 30 seconds or more, asks
 * native code for an interstitial 300 ms later. In that case the overlay stays until
 * closeLoadingView removes it on the UI thread.
 */
package org.galmerix.plugins;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.galmerix.MogActivity;
import org.galmerix.MogActivityEvent;
import org.galmerix.MogFunction;

/**
 * AdMobヘルパークラス
 */
public class AdMobHelper implements MogActivityEvent.OnCreateListener, MogActivityEvent.OnPauseListener, MogActivityEvent.OnResumeListener {

	// android_id の MD5 からデバイスIDを生成する
	public static String getDeviceId(Activity activity) {
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Any exception on the way, for instance from calling getBytes on a null ID, is swallowed
		// and leaves deviceId at this initial value.
		String deviceId = "";
		try {
			byte[] bytes = androidId.getBytes();
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digest = messageDigest.digest(bytes);
			// Signum 1 reads the 16 digest bytes as a positive number, and %032x pads with leading
			// zeros to 32 hex digits; without padding, a digest starting with byte 0x00 would
			// print as few as 30 digits.
			deviceId = String.format("%032x", new BigInteger(1, digest)).toUpperCase();
		} catch (Exception e) {
		}
		return deviceId;
	}

	/**
	 * ネイティブに報告する用のイベントリスナを生成します。
	 * @param onAdLoaded        広告がロードされたときに呼ばれるコールバック
	 * @param onAdFailedToLoad  広告のロードに失敗した場合に呼ばれるコールバック
	 * @param onAdOpened        広告が開かれたときに呼ばれるコールバック
	 * @param onAdClosed        広告が閉じられたときに呼ばれるコールバック
	 * @param onAdLeftApp       広告によってアプリが一時停止されたときに呼ばれるコールバック
	 */
	public static AdListener createAdListener(final MogFunction onAdLoaded, final MogFunction onAdFailedToLoad, final MogFunction onAdOpened, final MogFunction onAdClosed, final MogFunction onAdLeftApp) {
		// Each forwarded event calls its own callback, while click and impression events are
		// dropped.
		return new AdListener() {
			// ネイティブとの通信用
			@Override public void onAdLoaded() { onAdLoaded.invoke(); }
			// The error code is passed along with a readable message from errorMessageMap, or
			// "Unknown error." for a code the map lacks; NO_FILL, for example, arrives as its code
			// plus the lack-of-inventory text.
			@Override public void onAdFailedToLoad(int errorCode) { onAdFailedToLoad.invoke(errorCode, errorMessageMap.containsKey(errorCode) ? errorMessageMap.get(errorCode) : "Unknown error."); }
			@Override public void onAdOpened() { onAdOpened.invoke(); }
			@Override public void onAdLeftApplication() { onAdLeftApp.invoke(); }
			@Override public void onAdClosed() { onAdClosed.invoke(); }

			@Override public void onAdClicked() {}
			@Override public void onAdImpression() {}
		};
	}

	/**
	 * ネイティブに報告する用のイベントリスナを生成します。
	 * @param onAdLoaded            広告がロードされたときに呼ばれるコールバック
	 * @param onAdFailedToLoad      広告のロードに失敗した場合に呼ばれるコールバック
	 * @param onAdOpened            動画広告を再生する前に呼ばれるコールバック
	 * @param onVideoStarted        動画広告の再生が開始された時に呼ばれるコールバック
	 * @param onAdClosed            広告が閉じられたときに呼ばれるコールバック
	 * @param onRewarded            報酬が与えられた時に呼ばれるコールバック
	 * @param onAdLeftApplication   広告によってアプリが一時停止されたときに呼ばれるコールバック
	 */
	public static RewardedVideoAdListener createRewardedVideoAdListener(
	 		final MogFunction onAdLoaded, final MogFunction onAdFailedToLoad,
			final MogFunction onAdOpened, final MogFunction onVideoStarted, final MogFunction onAdClosed,
			final MogFunction onRewarded, final MogFunction onAdLeftApplication) {
		// Same shape as createAdListener for rewarded video: the completion event is ignored, and
		// a reward is forwarded as its type string and amount.
		return new RewardedVideoAdListener() {
			// ネイティブとの通信用
			@Override public void onRewardedVideoAdLoaded() { onAdLoaded.invoke(); }
			@Override public void onRewardedVideoAdFailedToLoad(int errorCode) { onAdFailedToLoad.invoke(errorCode, errorMessageMap.containsKey(errorCode) ? errorMessageMap.get(errorCode) : "Unknown error."); }
			@Override public void onRewardedVideoAdOpened() { onAdOpened.invoke(); }
			@Override public void onRewardedVideoStarted() { onVideoStarted.invoke(); }
			@Override public void onRewardedVideoAdLeftApplication() { onAdLeftApplication.invoke(); }
			@Override public void onRewardedVideoAdClosed() { onAdClosed.invoke(); }
			@Override public void onRewarded(RewardItem rewardItem) { onRewarded.invoke(rewardItem.getType(), rewardItem.getAmount()); }

			@Override public void onRewardedVideoCompleted() {}
		};
	}

	/**
	 * Implemented in native code and called from onResume with this helper as its argument.
	 */
	public static native void showResumeInterstitial(AdMobHelper self);

	/**
	 * Readable texts for four AdRequest error codes, read by both listener factories when a load
	 * fails.
	 */
	private static Map<Integer, String> errorMessageMap = new HashMap<Integer, String>() {{
		put(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Something happened internally; for instance, an invalid response was received from the ad server.");
		put(AdRequest.ERROR_CODE_INVALID_REQUEST, "The ad request was invalid; for instance, the ad unit ID was incorrect.");
		put(AdRequest.ERROR_CODE_NETWORK_ERROR, "The ad request was unsuccessful due to network connectivity.");
		put(AdRequest.ERROR_CODE_NO_FILL, "The ad request was successful, but no ad was returned due to lack of ad inventory.");
	}};

	/**
	 * Set by onCreate and used by closeLoadingView to reach the UI thread, so onCreate must run
	 * before closeLoadingView is called.
	 */
	private Activity activity = null;
	/**
	 * Layout the overlay was added to, kept so onResume and closeLoadingView remove it from the
	 * same parent.
	 */
	private ViewGroup mogView = null;
	/**
	 * Non-null exactly while an overlay is attached; this is the flag that onPause and onResume
	 * test.
	 */
	private ViewGroup loadingView = null;
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis, so subtracting them gives elapsed
	 * time.
	 */
	private long launchTime = 0;
	private long pauseTime = 0;

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
		this.launchTime = System.currentTimeMillis();
	}

	@Override
	public void onPause(Activity activity) {
		// すでに loadingView が存在していて、かつ、まだ resume 時の処理が済んでいない場合
		if (loadingView != null) return;

		// 起動してから十秒以内であれば表示しない
		if ((System.currentTimeMillis() - launchTime) < 10000) return;

		// ロード中表示のレイアウトを作成
		loadingView = new FrameLayout(activity);

		// TextView の追加
		TextView textView = new TextView(activity);
		// Alpha 204 of 255 gives an 80% opaque black backdrop behind the text.
		textView.setBackgroundColor(Color.argb(204, 0, 0, 0));
		textView.setText("Loading ..");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		loadingView.addView(textView);

		// タッチイベントを飲み込むようにリスナーを追加
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			// Returning true consumes every touch, so nothing reaches the game view beneath while
			// the overlay is up.
			@Override public boolean onTouch(View v, MotionEvent event) { return true; }
		});

		// いまのレイアウトのインスタンスを取得する
		mogView = ((MogActivity)activity).getLayout();
		// The cast requires the paused activity to be a MogActivity; the overlay is added last, so
		// it draws above the existing children.
		mogView.addView(loadingView);

		// 現在時刻を記録する
		pauseTime = System.currentTimeMillis();
	}

	@Override
	public void onResume(Activity activity) {
		// A null overlay means onPause skipped this pause, for example within 10 s of launch, so
		// there is nothing to undo.
		if (loadingView == null) return;

		// 30秒以上経ったら、広告を出す。
		if ((System.currentTimeMillis() - pauseTime) < 30000) {
			// Example: paused 40 s after launch and resumed 20 s later, 20000 < 30000, so the
			// overlay is removed here; resumed 45 s later instead, it stays and the interstitial
			// path runs.
			mogView.removeView(loadingView);
			loadingView = null;
			return;
		}

		// 0.3秒ディレイしてからインタースティシャルを表示する
		new Handler().postDelayed(new Runnable() {
			// The Handler binds to the Looper of the thread running onResume, so the native call
			// runs on that thread while the overlay is still attached.
			@Override public void run() {
				showResumeInterstitial(AdMobHelper.this);
			}
		}, 300);
	}

	// ロード中表示を閉じる
	public void closeLoadingView() {
		// Removal is posted to the UI thread through the activity stored by onCreate; once
		// loadingView is null, the next qualifying onPause may show a new overlay.
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				mogView.removeView(loadingView);
				loadingView = null;
			}
		});
	}
}
