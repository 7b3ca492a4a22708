/*
 * Signs a user in from the login and password fields. A tap on the button starts VKAuth.authorize
 * on an io thread; when it returns, the screen ends with RESULT_OK, and when it throws, the error
 * is shown and the button works again. The subscription is handed to addDisposable.
 */
package sova.x;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import sova.x.auth.VKAuth;

/**
 * The sign-in screen. MainActivity opens it for a result while no one is signed in; RESULT_OK
 * means the session is stored.
 */
public class AuthActivity extends VKActivity {

	private EditText login;
	private EditText password;
	private TextView error;
	private Button signIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_activity);
		login = findViewById(R.id.auth_login);
		password = findViewById(R.id.auth_password);
		error = findViewById(R.id.auth_error);
		signIn = findViewById(R.id.auth_sign_in);
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	final void signIn() {
		// The login is trimmed but the password is not, so spaces in a password are sent as typed.
		final String l = login.getText().toString().trim();
		final String p = password.getText().toString();
		// With either field empty, the tap does nothing and shows no error.
		if (TextUtils.isEmpty(l) || TextUtils.isEmpty(p)) {
			return;
		}
		// While a request runs the button stays disabled, so a second tap cannot start a second
		// request. Only the failure path enables it again.
		signIn.setEnabled(false);
		error.setVisibility(View.GONE);
		addDisposable(Observable.fromCallable(new Callable<VKAuth.AuthResult>() {
			@Override
			public VKAuth.AuthResult call() throws Exception {
				// Runs on Schedulers.io(), off the main thread, because the call reaches the
				// network.
				return VKAuth.authorize(l, p);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<VKAuth.AuthResult>() {
			@Override
			public void accept(VKAuth.AuthResult result) {
				setResult(RESULT_OK);
				finish();
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable t) {
				signIn.setEnabled(true);
				// A throwable with a null or empty message shows the generic R.string.auth_error
				// instead.
				error.setText(TextUtils.isEmpty(t.getMessage()) ? getString(R.string.auth_error) : t.getMessage());
				error.setVisibility(View.VISIBLE);
			}
		}));
	}
}
