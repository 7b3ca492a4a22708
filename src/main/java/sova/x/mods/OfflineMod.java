package sova.x.mods;

import sova.x.data.OnlineStatus;

/**
 * The "stay offline" switch of SettingsMod's activity screen: turning it on marks the user offline
 * at once, turning it off marks them online again. The request runs off the main thread.
 */
public class OfflineMod {

	public static void sendOffline() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					OnlineStatus.markOffline();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void sendOnline() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					OnlineStatus.markOnline();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
