package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vk.servertime.ServerTimeProvider

/**
 * The periodic alarm that ServerTimeProvider sets: asks for the server time again.
 */
class TimeSyncRequestedReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        ServerTimeProvider.syncNow(ctx)
    }
}
