/*
 * Declares the likes contract: LikeEvents carries like requests from a bundled image or a URL,
 * LikePresenter adds lifecycle calls, and LikeView draws each loaded bitmap.
 */
package sova.x.live.views.likes;

import android.graphics.Bitmap;

import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;

public interface LikeContract {
	interface LikePresenter extends LikeEvents {
		@Override void stop();

		@Override void resume();
	}

	public interface LikeView extends BaseView<LikePresenter> {
		void showLikeImage(Bitmap likeImage);
	}
	
	public interface LikeEvents extends BasePresenter {
		void showLike(int ownerId, long number, boolean ignoreAntiSpam);
		void showLikeFromUrl(int ownerId, String url, long number, boolean ignoreAntiSpam);
	}
}
