/*
 * Reports the system font scale, density, smallest width and the app's fontSize preference as a
 * UI.SETTINGS.TEXT_SIZE event logged once per version, with the work run on the caller's executor.
 */
package sova.app.textsize

import android.content.Context
import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.preference.Preference
import java.util.concurrent.ExecutorService

object TextSizeReporter {
    private fun report(context: Context) {
        val configuration = context.resources.configuration
        val fontSize = Preference.getDefault().getString("fontSize", "0")
        VkTracker.track(Event.Builder().name("UI.SETTINGS.TEXT_SIZE")
                .addParam("system_font_scale", configuration.fontScale.toString())
                .addParam("density_dpi", configuration.densityDpi.toString())
                .addParam("smallest_width", configuration.smallestScreenWidthDp.toString())
                .addParam("app_text_size", fontSize!!)
                .logType(Event.LogType.ONCE_PER_VERSION).build())
    }

    @JvmStatic
    fun reportAsync(context: Context, singleThreadExecutor: ExecutorService) {
        // The context stays referenced until the queued task runs.
        singleThreadExecutor.execute { report(context) }
    }
}
