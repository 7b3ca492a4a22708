/*
 * Keeps at most one started ImNotifier for the process by using a volatile field with
 * double-checked locking. Repeated start calls are no-ops, and stop clears the instance so a later
 * start builds a fresh one.
 */
package sova.x.im.sound;

import android.content.Context;

public final class NotifierHolder {
	private static final Object LOCK = new Object();

	private static volatile ImNotifier instance = null;

	public static void start(Context context) {
		if (null != instance) {
			return;
		}
		synchronized (LOCK) {
			if (null == instance) {
				instance = new ImNotifier(context);
				instance.start();
			}
		}
	}

	public static void stop() {
		if (null == instance) {
			return;
		}
		synchronized (LOCK) {
			if (null != instance) {
				instance.stop();
				instance = null;
			}
		}
	}
}
