/*
 * Reacts to connectivity broadcasts: unless the intent reports a total loss of connectivity, it
 * calls ServerTimeProvider.syncNow with the context.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.vk.servertime.ServerTimeProvider

class ConnectivityCheckerReceiver: BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        if (intent == null) return

        // A missing extra reads as false, so broadcasts without it also trigger a sync.
        val noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        if (!noConn) {
            ServerTimeProvider.syncNow(ctx)
        }
    }
}
