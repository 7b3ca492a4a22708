/*
 * Asks the user to confirm an action whose text comes from the "confirm_text" extra. The answer is
 * left in the static flags confirmed and finished for whatever started the activity to read. The
 * static fullscreen and transitionsDisabled flags change how the window and transitions look, and
 * both are cleared in onDestroy. A local broadcast "CLOSE_VALIDATION_ACTION" closes the screen
 * from outside.
 */
package sova.x;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import sova.x.AlertDialogs.AlertDialogBuilder;

public class ConfirmationActivity extends VKActivity {

	/**
	 * These statics are shared across all instances and live for the whole process; readers must
	 * reset or check them themselves.
	 */
	public static boolean transitionsDisabled;
    public static boolean fullscreen;
    /**
     * Only the positive button sets confirmed true, while all three dialog exits set finished
     * true. Closing through the broadcast changes neither flag.
     */
    public static boolean confirmed;
	public static boolean finished;
	/**
	 * An inner (non-static) class, so finish() closes the enclosing activity.
	 */
	public class CloseBroadcastReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}

	}

	/**
	 * Registered in onStart and unregistered only in onDestroy.
	 */
	private CloseBroadcastReciever closeReceiver = new CloseBroadcastReciever();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		String action = intent.getStringExtra("confirm_text");

		new AlertDialogBuilder(this).setTitle(R.string.confirm).setMessage(action).setPositiveButton(R.string.reg_continue, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmed = true;
				finished = true;
				finish();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmed = false;
				finished = true;
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling with back or a tap outside counts as declining.
				confirmed = false;
				finished = true;
				finish();
			}
		}).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
        IntentFilter filter = new IntentFilter("CLOSE_VALIDATION_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Resets the look flags so the next launch starts plain unless a caller sets them again.
        transitionsDisabled = false;
        fullscreen = false;
	}

	@Override
	public void onResume() {
		super.onResume();
        if (fullscreen) {
		    // In multi-window mode on API 24 and up, fullscreen is cleared so the window shares
		    // the screen; otherwise it is forced on.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
		        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    else
		        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (transitionsDisabled) {
			// Zero enter and exit animations, both here and in onPause, remove the transition in
			// both directions.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (transitionsDisabled) {
			overridePendingTransition(0, 0);
		}
	}
}
