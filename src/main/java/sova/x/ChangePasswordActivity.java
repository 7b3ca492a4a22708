/*
 * Runs a change-password dialog with no screen of its own behind it. The shared watcher keeps OK
 * disabled until all three fields hold text. Pressing OK checks the input on the device and then
 * sends ChangePasswordRequest. On success, the login and password the server returns are saved
 * into AuthSession and the activity closes. Any dismissal of the dialog finishes the activity. The
 * logout receiver is registered in onCreate and unregistered in onDestroy.
 */
package sova.x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import sova.x.AlertDialogs.AlertDialogBuilder;
import sova.x.activities.LogoutReceiver;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.api.account.ChangePasswordRequest;
import sova.x.auth.AuthSession;

public class ChangePasswordActivity extends Activity {

    /**
     * Set in onCreate; onDestroy calls unregister on it without a null check, so registration must
     * keep happening in onCreate.
     */
    private LogoutReceiver logoutReceiver = null;

    private View passwordView;
    private AlertDialog dialog;

    /**
     * One watcher is attached to all three fields, and it re-reads every field whichever one
     * changed. It uses the dialog field, which is only assigned after the listeners are added.
     * This works because the fields stay empty until the user types into the shown dialog.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String oldPassword = ((TextView) passwordView.findViewById(R.id.old_password)).getText().toString();
            String newPassword = ((TextView) passwordView.findViewById(R.id.new_password)).getText().toString();
            String newPassword2 = ((TextView) passwordView.findViewById(R.id.new_password2)).getText().toString();
            // Only checks that each field is non-empty; the length and match rules are applied on
            // click, so a one-character password still enables OK.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(oldPassword.length () > 0
                            && newPassword.length() > 0
                            && newPassword2.length() > 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logoutReceiver = LogoutReceiver.register(this);

        passwordView = View.inflate(this, R.layout.change_password, null);
        ((TextView) passwordView.findViewById(R.id.old_password)).setTypeface(Typeface.DEFAULT);
        ((TextView) passwordView.findViewById(R.id.new_password)).setTypeface(Typeface.DEFAULT);
        ((TextView) passwordView.findViewById(R.id.new_password2)).setTypeface(Typeface.DEFAULT);
        ((TextView) passwordView.findViewById(R.id.old_password)).addTextChangedListener(passwordWatcher);
        ((TextView) passwordView.findViewById(R.id.new_password)).addTextChangedListener(passwordWatcher);
        ((TextView) passwordView.findViewById(R.id.new_password2)).addTextChangedListener(passwordWatcher);

        // The positive button gets a null listener here and its own View.OnClickListener below.
        // That keeps the dialog open when validation fails, instead of the default
        // dismiss-on-click.
        dialog = new AlertDialogBuilder(this).setTitle(R.string.change_password).setView(passwordView).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create();
        // Opens the soft keyboard together with the dialog, so the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // Any dismissal (Cancel, back, or the success path) ends the activity, since the dialog is
        // its whole UI.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                String oldPassword = ((TextView) passwordView.findViewById(R.id.old_password)).getText().toString();
                String newPassword = ((TextView) passwordView.findViewById(R.id.new_password)).getText().toString();
                String newPassword2 = ((TextView) passwordView.findViewById(R.id.new_password2)).getText().toString();


                // Checks run in a fixed order and stop at the first failure. For example, old
                // "abc" shows the old-password toast before the match and length checks run. New
                // "abc12" / "abc12" passes the match check and then fails the 6-character minimum.
                if (oldPassword.length() < 4) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.old_password_incorrect, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newPassword.equals(newPassword2)) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.passwords_not_match, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (newPassword.length() < 6) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.signup_pass_too_short, Toast.LENGTH_SHORT).show();
                    return;
                }
                new ChangePasswordRequest(oldPassword, newPassword).setCallback(new ApiCallback2(ChangePasswordActivity.this) {
                    @Override
                    public void onSuccess(Object result) {
                        ChangePasswordRequest.Result res = (ChangePasswordRequest.Result) result;
                        // The server's login and password replace the stored ones before the
                        // dialog closes, so later requests use the new credentials.
                        AuthSession.getInstance().setLogin(res.login).setPassword(res.password).save();
                        // UI work in the callbacks is posted through runOnUiThread rather than
                        // touching views directly.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChangePasswordActivity.this, R.string.password_changed, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        // Code 15 is shown as the old-password toast and the dialog stays open for
                        // another try; any other error falls back to ApiCallback2's own handling.
                        if (ApiRequest2.getErrorCode(error.code) == 15) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ChangePasswordActivity.this, R.string.old_password_incorrect, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            super.onError(error);
                        }
                    }
                }).wrapProgress(ChangePasswordActivity.this).execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        logoutReceiver.unregister();
        super.onDestroy();
    }
}
