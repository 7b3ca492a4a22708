package sova.x;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import sova.im.ImSyncScheduler;

/**
 * Keeps the "online" flag in step with the device's connectivity; when the connection is back the
 * IM sync catches up.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public static volatile boolean online = false;

	public static void register(Context context) {
		context.registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		update(context);
	}

	public static boolean isConnected() {
		return online;
	}

	/** Reads the current connectivity into the flag. */
	public static void update(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		online = info != null && info.isConnected();
	}

	public static void refresh(Context context) {
		update(context);
	}

	public static void notifyListeners(Context context) {
		if (online) {
			ImSyncScheduler.syncIfStale();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		update(context);
		notifyListeners(context);
	}
}
