/*
 * A Dialog that keeps the gravity, width and anchor it was shown with, so that its window can be
 * laid out again when the display rotates. On large screens onCreate creates a RotationListener,
 * which is enabled while the window is attached and disabled on detach. Attach and detach are also
 * forwarded with the adapter to the optional lifecycle listener. Back presses dismiss through
 * ViewUtils.dismissSafely.
 */
package sova.x.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import sova.x.ViewUtils;
import sova.x.data.StatsTracker;
import sova.ui.dialog.RevealLayout;

final class OrientationAwareDialog extends Dialog {

	private OrientationEventListener rot;
	/**
	 * listenerContext is passed to the RotationListener, while the first constructor argument
	 * becomes the dialog's own context.
	 */
	final Context listenerContext;
	final int gravity;
	final int width;
	final int anchor;
	final RevealLayout revealLayout;
	final ListDialog.DialogLifecycleListener lifecycleListener;
	final ListDialog.DialogItemAdapter adapter;

	OrientationAwareDialog(Context context, int themeResId, Context listenerContext, int gravity,
						   int width, int anchor, RevealLayout revealLayout, ListDialog.DialogLifecycleListener lifecycleListener,
						   ListDialog.DialogItemAdapter adapter) {
		super(context, themeResId);
		this.listenerContext = listenerContext;
		this.gravity = gravity;
		this.width = width;
		this.anchor = anchor;
		this.revealLayout = revealLayout;
		this.lifecycleListener = lifecycleListener;
		this.adapter = adapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rotation tracking is set up only on large screens, where layoutWindow sizes the window
		// from the display height.
		if (StatsTracker.isLargeScreen()) {
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			rot = new RotationListener(this, listenerContext, windowManager);
		}
	}

	@Override
	public void onBackPressed() {
		ViewUtils.dismissSafely(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (rot != null)
			rot.enable();
		if (lifecycleListener != null)
			lifecycleListener.onAttach(adapter);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (rot != null)
			rot.disable();
		if (lifecycleListener != null)
			lifecycleListener.onDetach(adapter);
	}
}
