/*
 * Shows a confirm-or-cancel dialog for a server-side action identified by a hash. start() puts the
 * hash and text in the intent. The confirm button sends ConfirmActionRequest with true and the
 * cancel button sends it with false. Backing out of the dialog sends nothing. The activity
 * finishes right after subscribing, without waiting for the reply.
 */
package sova.x;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import sova.x.AlertDialogs.AlertDialogBuilder;
import sova.x.api.account.ConfirmActionRequest;
import sova.app.utils.L;

public class ConfirmActionActivity extends VKActivity {

	/**
	 * The extra keys "hash" and "confirm_text" are read back in onCreate and must match there.
	 */
	public static void start(Context context, String hash, String action) {
		Intent intent = new Intent(context, ConfirmActionActivity.class);
		intent.putExtra("hash", hash);
		intent.putExtra("confirm_text", action);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String action = intent.getStringExtra("confirm_text");
		final String hash = intent.getStringExtra("hash");
		
		new AlertDialogBuilder(this).setTitle(R.string.confirm_action_title).setMessage(action).setPositiveButton(R.string.signup_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A success is only logged, and the second consumer drops any error, so the user
				// never sees the outcome.
				new ConfirmActionRequest(hash, true).toObservable().subscribe(new io.reactivex.functions.Consumer() {
					@Override
					public void accept(Object ret) {
						L.debug("Validate action finished with success");
					}
				}, new io.reactivex.functions.Consumer() {
					@Override
					public void accept(Object ret) {
					}
				});
				// finish() runs straight after subscribe(), so the request completes after the
				// activity is gone.
				finish();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ConfirmActionRequest(hash, false).toObservable().subscribe(new io.reactivex.functions.Consumer() {
					@Override
					public void accept(Object ret) {
						L.debug("Validate action finished with success");
					}
				}, new io.reactivex.functions.Consumer() {
					@Override
					public void accept(Object ret) {
					}
				});
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing with back or a tap outside only closes the screen; the server is not
				// told either way.
				finish();
			}
		}).show();
	}
}
