/*
 * Hosts the GL surface in a root FrameLayout and fans lifecycle and key events out to registered
 * listeners. Each event goes only to the listeners that implement its sub-interface of
 * MogActivityEvent. Listeners must be registered before onCreate to see it, because registration
 * is not replayed. Other code adds its own views to the layout returned by getLayout, above the GL
 * view at index 0.
 */
package org.galmerix;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * エンジンのアクティビティ。GL の画面を持つルートレイアウトを表示し、イベントを登録されたリスナに渡す。
 */
public class MogActivity extends Activity {
	/**
	 * Kept in registration order, which is the order in which events are delivered and keys
	 * offered. A listener registered twice receives each event twice.
	 */
	private final List<MogActivityEvent> listeners = new ArrayList<>();
	private FrameLayout layout = null;
	private GLSurfaceView glSurfaceView = null;

	public ViewGroup getLayout() { return layout; }
	public GLSurfaceView getGlSurfaceView() { return glSurfaceView; }

	public void registerActivityEventListener(MogActivityEvent listener) { listeners.add(listener); }
	public void removeActivityEventListener(MogActivityEvent listener) { listeners.remove(listener); }

	// ナビゲーションバーを隠す (全画面)
	public void hideNavigationBar() {
		// These flags hide the navigation and status bars with sticky immersive mode while keeping
		// the layout stable. glSurfaceView exists only after onCreate, so this must not run before
		// it.
		glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** A copy, so a listener may remove itself while its event is handed out. */
	private <T extends MogActivityEvent> List<T> listenersOf(Class<T> type) {
		// Filtering is by runtime type, so an object that implements several sub-interfaces
		// appears in every matching list.
		List<T> found = new ArrayList<>();
		for (MogActivityEvent listener : listeners) {
			if (type.isInstance(listener)) found.add(type.cast(listener));
		}
		return found;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new FrameLayout(this);
		glSurfaceView = new GLSurfaceView(this);
		layout.addView(glSurfaceView);
		setContentView(layout);
		// Listeners run after the view tree exists, so an OnCreateListener can add views to the
		// layout.
		hideNavigationBar();
		for (MogActivityEvent.OnCreateListener listener : listenersOf(MogActivityEvent.OnCreateListener.class)) {
			listener.onCreate(this, savedInstanceState);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (MogActivityEvent.OnPauseListener listener : listenersOf(MogActivityEvent.OnPauseListener.class)) {
			listener.onPause(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (MogActivityEvent.OnResumeListener listener : listenersOf(MogActivityEvent.OnResumeListener.class)) {
			listener.onResume(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Listeners are told before super.onDestroy, the reverse of the other hooks, which call
		// super first.
		for (MogActivityEvent.OnDestroyListener listener : listenersOf(MogActivityEvent.OnDestroyListener.class)) {
			listener.onDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		for (MogActivityEvent.DispatchKeyEventListener listener : listenersOf(MogActivityEvent.DispatchKeyEventListener.class)) {
			// The first listener that returns true ends the loop and the framework never sees the
			// key. If none does, the key falls through to the default dispatch.
			if (listener.dispatchKeyEvent(this, event)) return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
