/*
 * Turns like events into bitmaps for the view. Each accepted call loads an image on the io
 * scheduler and delivers it on the main thread to showLikeImage. The observer is kept in
 * subscriptions until the load completes or fails. The current user's own likes are throttled by a
 * timestamp that only calls with ignoreAntiSpam set, kept separately for each method. stop
 * disposes every pending load, while start, resume and destroy do nothing.
 */
package sova.x.live.views.likes;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.vk.imageloader.ImageLoader;

import java.util.ArrayList;

import sova.x.R;
import sova.x.UserProfile;
import sova.app.utils.L;

public final class LikePresenterImpl implements LikeContract.LikePresenter {
	private final UserProfile profile;
	private final LikeContract.LikeView view;
	private final ArrayList<io.reactivex.observers.DisposableObserver> subscriptions = new ArrayList<>();
	private long lastLikeTime;
	private long lastUrlLikeTime;
	
	public LikePresenterImpl(UserProfile profile, LikeContract.LikeView view) {
		this.profile = profile;
		this.view = view;
	}

	@Override
	public void resume() {

	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {
		// Cancels loads still in flight so no bitmap reaches the view after stop.
		for (io.reactivex.observers.DisposableObserver s : subscriptions)
			s.dispose();
		subscriptions.clear();
	}

	@Override
	public void destroy() {

	}
	
	@Override
	public void showLike(int ownerId, long number, boolean ignoreAntiSpam) {
		// Own likes within 3 s of the last forced one are skipped
		if (profile.uid == ownerId) {
			if (ignoreAntiSpam) {
				// Example: a forced own like at 10000 sets the mark, a later unforced one at 12500
				// is dropped (2500 ≤ 3000), and one at 13500 is shown. Likes from other owners are
				// never throttled.
				lastLikeTime = number;
			} else if (number - lastLikeTime <= 3000) {
				return;
			}
		}

		// The current user's likes use a different drawable from everyone else's; the resource id
		// travels to ImageLoader as the path of a res-scheme URI.
		Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(profile.uid == ownerId ? R.drawable.ic_stream_fly_like2 : R.drawable.ic_stream_flying_like)).build();
		// The observer removes itself on completion or error, so finished loads do not pile up in
		// the list.
		subscriptions.add(ImageLoader.loadBitmap(uri).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableObserver<Bitmap>() {
			@Override
			public void onNext(Bitmap bitmap) {
				if (view != null)
					view.showLikeImage(bitmap);
			}

			@Override
			public void onError(Throwable throwable) {
				L.d(throwable, new Object[0]);
				subscriptions.remove(this);
			}

			@Override
			public void onComplete() {
				subscriptions.remove(this);
			}
		}));
	}
	
	@Override
	public void showLikeFromUrl(int ownerId, String url, long number, boolean ignoreAntiSpam) {
		// Same throttle as showLike, but with its own timestamp, so a forced URL like does not
		// move the mark for bundled-image likes.
		if (profile.uid == ownerId) {
			if (ignoreAntiSpam) {
				lastUrlLikeTime = number;
			} else if (number - lastUrlLikeTime <= 3000) {
				return;
			}
		}

		// The throttle check runs first, and an empty url then loads nothing.
		if (!TextUtils.isEmpty(url))
			subscriptions.add(ImageLoader.loadBitmap(Uri.parse(url)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableObserver<Bitmap>() {
				@Override
				public void onNext(Bitmap bitmap) {
					if (view != null)
						view.showLikeImage(bitmap);
				}

				@Override
				public void onError(Throwable throwable) {
					L.d(throwable, new Object[0]);
					subscriptions.remove(this);
				}

				@Override
				public void onComplete() {
					subscriptions.remove(this);
				}
			}));
	}
}
