package sova.x;

import android.support.v7.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;
import me.brasavel.appkit.fragments.AppKitFragment;
import io.reactivex.disposables.Disposable;

/**
 * Base activity of the app's screens. Subscriptions handed to addDisposable end with the activity.
 */
public class VKActivity extends AppCompatActivity {

	private final CompositeDisposable disposables = new CompositeDisposable();

	public final void addDisposable(Disposable d) {
		disposables.add(d);
	}

	/** Screens with a toolbar of their own build their options menu into it again. */
	@Override
	public void invalidateOptionsMenu() {
		super.invalidateOptionsMenu();
		for (android.app.Fragment f : getFragmentManager().getFragments()) {
			if (f instanceof AppKitFragment && ((AppKitFragment) f).getToolbar() != null) ((AppKitFragment) f).invalidateOptionsMenu();
		}
	}

	@Override
	protected void onDestroy() {
		disposables.clear();
		super.onDestroy();
	}
}
