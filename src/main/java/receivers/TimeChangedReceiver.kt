/*
 * On every broadcast, even with a null intent, it calls ServerTimeProvider.refreshElapsed without
 * reading the context or intent.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.vk.servertime.ServerTimeProvider

class TimeChangedReceiver: BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        ServerTimeProvider.refreshElapsed()
    }
}
