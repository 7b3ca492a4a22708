package sova.x.ui;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Window;
import android.view.WindowManager;

/**
 * Re-applies ListDialog.layoutWindow with the dialog's stored gravity, width and anchor whenever
 * the display rotation differs from the last value seen. lastRotation starts at 0, so events in
 * the natural orientation cause no re-layout.
 */
final class RotationListener extends OrientationEventListener {
	private int lastRotation;
	final OrientationAwareDialog dialog;
	final WindowManager windowManager;

	RotationListener(OrientationAwareDialog dialog, Context context, WindowManager windowManager) {
		super(context);
		this.dialog = dialog;
		this.windowManager = windowManager;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// Sensor events arrive continually, so only an actual change of display rotation triggers
		// the re-layout.
		int r = windowManager.getDefaultDisplay().getRotation();
		if (r != lastRotation) {
			lastRotation = r;
			Window window = dialog.getWindow();
			ListDialog.layoutWindow(window, dialog.gravity, dialog.width, dialog.anchor);
		}
	}
}
