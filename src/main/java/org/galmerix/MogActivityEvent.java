/*
 * Marker type for MogActivity listeners. Each nested sub-interface selects one event, and a
 * listener implements as many of them as it needs, receiving only those events.
 */
package org.galmerix;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * MogActivity のイベントを受け取るリスナの型
 */
public interface MogActivityEvent {
	interface OnCreateListener extends MogActivityEvent {
		/**
		 * savedInstanceState is null on a fresh start.
		 */
		void onCreate(Activity activity, Bundle savedInstanceState);
	}

	interface OnPauseListener extends MogActivityEvent {
		void onPause(Activity activity);
	}

	interface OnResumeListener extends MogActivityEvent {
		void onResume(Activity activity);
	}

	interface OnDestroyListener extends MogActivityEvent {
		void onDestroy(Activity activity);
	}

	/** Returns true when it consumed the key, which then goes no further. */
	interface DispatchKeyEventListener extends MogActivityEvent {
		boolean dispatchKeyEvent(Activity activity, KeyEvent event);
	}
}
