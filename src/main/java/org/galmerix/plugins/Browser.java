/*
 * Opens URLs in an external app, in an in-app WebView overlay, or on a Play Store page, and offers
 * a review prompt that leads to that store page. Work that touches views or starts activities is
 * posted through runOnUiThread. While the in-app browser sits on the MogActivity layout, it takes
 * over back-key handling through the activity's event listeners. It reports its state to a
 * MogFunction as ordinals of Status.
 */
package org.galmerix.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.galmerix.MogActivity;
import org.galmerix.MogActivityEvent;
import org.galmerix.MogFunction;

/**
 * ブラウザ連携専用
 */
public class Browser {
	/** 通常のブラウザ (フルサイズ) で URL を開く */
	public static void openUrl(final Activity activity, final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Pinning the intent to the default handler's package opens the URL there
					// directly. With no handler, or no default (the system chooser in package
					// "android" answers), it stays unpinned.
					ResolveInfo handler = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (handler != null && !"android".equals(handler.activityInfo.packageName)) {
						intent.setPackage(handler.activityInfo.packageName);
					}
					// An ActivityNotFoundException here, such as when no app handles the URL
					// scheme, is only logged.
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e("mog_Browser", e.getMessage(), e);
				}
			}
		});
	}

	// 表示状態を表す列挙型
	private enum Status {
		/**
		 * The callback receives ordinals, so this order fixes the numbers: Opened 0, Closed 1,
		 * Loaded 2, LoadFailed 3, and reordering changes what the receiver sees.
		 */
		Opened,     // 画面が表示された
		Closed,     // 画面が閉じられた
		Loaded,     // URL を読み込んだ
		LoadFailed, // URL ロードに失敗した
	};

	/**
	 * アプリ内ブラウザを起動する。<br/><br/>
	 * 指定したURLを内部ブラウザで表示する。
	 * */
	public static void openUrlInApp(final Activity activity, final String url, final MogFunction func) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// システムUIの表示フラグをクリアする
				MogActivity mog = (MogActivity)activity;
				// Clearing every flag to 0 lets the system bars show while the browser is up, and
				// closeView hides the navigation bar again.
				mog.getGlSurfaceView().setSystemUiVisibility(0);

				// アプリ内ブラウザの起動
				mog.getLayout().addView(new InAppBrowser(mog, url, func));
			}
		});
	}

	public static class InAppBrowser extends FrameLayout implements MogActivityEvent.DispatchKeyEventListener {
		private MogActivity activity = null;
		private MogFunction callback = null;

		public InAppBrowser(MogActivity activity, String url, MogFunction func) {
			super(activity);

			this.activity = activity;
			this.callback = func;

			// 戻るキーを押した時に、表示を閉じてアプリに戻ってもらいたいので、アクションイベント化させる
			activity.registerActivityEventListener(this);

			// WebView 追加
			WebView webView = new WebView(activity);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					// Deferring to the default keeps link navigation inside this WebView, so each
					// followed link starts a new page and reports Opened again.
					return super.shouldOverrideUrlLoading(view, request);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					callback.invoke(Status.Opened.ordinal());
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					callback.invoke(Status.Loaded.ordinal());
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					super.onReceivedError(view, request, error);
					// A failure is only reported and does not close the view; the user still
					// closes it with the button or the back key.
					callback.invoke(Status.LoadFailed.ordinal());
				}
			});
			webView.loadUrl(url);
			// The button is added later and so draws above the page at the top-left.
			addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// 閉じるボタン追加
			ImageButton btnClose = new ImageButton(activity);
			btnClose.setBackground(null);
			// The framework's close icon is used as the button image, and with the background
			// cleared only the icon shows.
			btnClose.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_menu_close_clear_cancel));
			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeView();
				}
			});
			addView(btnClose, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		public boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
			// 戻るキーを処理する
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				closeView();
				// Only the back key-down is consumed, and closeView has already unregistered the
				// listener when the matching key-up arrives; any other key returns false for
				// normal handling.
				return true;
			}
			return false;
		}

		private void closeView() {
			// Detaches from whatever parent holds the view, stops receiving key events and hides
			// the navigation bar again, then reports Closed.
			ViewGroup vg = (ViewGroup)getParent();
			vg.removeView(this);
			activity.removeActivityEventListener(this);
			activity.hideNavigationBar();

			// 閉じたことをコールバックで通知
			callback.invoke(Status.Closed.ordinal());
		}

	}

	/**
	 * GooglePlay の指定したアプリのページに遷移する
	 * @param appPath アプリのパッケージ名
	 */
	public static void openAppInStore(Activity activity, final String appPath) {
		// ストアアプリで出してみる
		String marketUrl = "market://details?id=" + appPath;
		try {
			// openUrl handles a missing app on the UI thread, so the store app is looked up here.
			if (new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)).resolveActivity(activity.getPackageManager()) == null) {
				throw new ActivityNotFoundException();
			}
			openUrl(activity, marketUrl);
		} catch(ActivityNotFoundException e){
			// ブラウザで開く
			openUrl(activity, "https://play.google.com/store/apps/details?id=" + appPath);
		}
	}

	/**
	 * アプリストアのページに飛べるようにする
	 */
	public static void openReview(Activity activity, final String appPath) {
		// Delegates straight to openAppInStore with no extra step.
		openAppInStore(activity, appPath);
	}

	/**
	 * レビュー促進用のダイアログ付き
	 * @param appPath アプリの ID (パッケージ名)
	 */
	public static void openReviewDialog(final Activity activity, final String appPath, final String title, final String message, final String okCaption, final String ngCaption) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Holo Light dialog theme comes from wrapping the activity context; OK opens
				// the store page, while the negative button has no listener and only dismisses.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(okCaption, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openReview(activity, appPath);
							}
						})
						.setNegativeButton(ngCaption, null);
				AlertDialog dialog = builder.create();
				// FLAG_NOT_FOCUSABLE is set before show, so the dialog window never takes key
				// input focus and key events go to the focusable window behind it.
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.show();
			}
		});
	}
}
