package sova.x;

import android.support.v7.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base activity of the app's screens. Subscriptions handed to addDisposable end with the activity.
 */
public class VKActivity extends AppCompatActivity {

	private final CompositeDisposable disposables = new CompositeDisposable();

	public final void addDisposable(Disposable d) {
		disposables.add(d);
	}

	@Override
	protected void onDestroy() {
		disposables.clear();
		super.onDestroy();
	}
}
