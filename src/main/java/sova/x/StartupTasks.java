package sova.x;

import android.app.Activity;

import com.vk.stickers.StickerCache;

import sova.im.ImSyncScheduler;
import sova.sync.online.OnlineManager;
import sova.x.data.Friends;
import sova.x.data.Groups;

/**
 * What a start with a stored session runs once per process: the same syncs that follow a
 * sign-in in MainActivity.onActivityResult.
 */
public final class StartupTasks {

	public static final class Runner {
		public static final Runner instance = new Runner();

		private boolean done;

		public void run(Activity activity) {
			if (done) {
				return;
			}
			done = true;
			OnlineManager.getInstance().start();
			ImSyncScheduler.syncNow();
			Friends.reload(false);
			Groups.reload(false);
			StickerCache.getInstance().refresh();
		}
	}
}
