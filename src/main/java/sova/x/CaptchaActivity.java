/*
 * Fetches the captcha image from the "url" extra on an io thread and shows it. OK stores the typed
 * text in result and closes the screen. If the image cannot be loaded, the screen closes with
 * result still null. Waiters are released only from onDestroy, so finished goes up after result is
 * set.
 */
package sova.x;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the captcha image of extra "url" and asks for its text. Callers wait on a background thread
 * until finished is set; result holds the typed text, or null when the user left the screen.
 */
public class CaptchaActivity extends VKActivity {

	public static volatile boolean finished;
	public static volatile String result;

	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captcha_activity);
		// Clears the answer of an earlier captcha so that a waiter never reads it as this one's.
		result = null;
		text = findViewById(R.id.captcha_text);
		final ImageView image = findViewById(R.id.captcha_image);
		final String url = getIntent().getStringExtra("url");
		addDisposable(Observable.fromCallable(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				// The stream is closed by try-with-resources. If the data cannot be decoded,
				// decodeStream returns null, and RxJava 2 turns a null from fromCallable into an
				// error, which closes the screen.
				try (InputStream in = new URL(url).openStream()) {
					return BitmapFactory.decodeStream(in);
				}
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
			@Override
			public void accept(Bitmap bitmap) {
				image.setImageBitmap(bitmap);
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable t) {
				finish();
			}
		}));
		findViewById(R.id.captcha_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field is stored as "", not null, so only leaving the screen gives null.
				result = text.getText().toString();
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroy for a configuration change is not an answer, so only a real finish releases
		// the waiters.
		if (isFinishing()) {
			finished = true;
		}
	}
}
