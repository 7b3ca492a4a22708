/*
 * Answers theme questions for the IM UI and builds a context styled with VkIm_Theme whose font
 * scale comes from the saved fontSize preference.
 */
package sova.x.im.sound

import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import com.vk.core.preference.Preference
import com.vk.im.ui.bridge.ThemeProvider
import com.vk.stories.CreateStoryActivity
import sova.app.utils.SizeParser
import sova.x.R

object ThemedContextProvider : ThemeProvider {

    /**
     * Night theme is reported exactly when CreateStoryActivity.recipientId is 0.
     */
    override fun isNightTheme(): Boolean = CreateStoryActivity.recipientId == 0

    override fun isChatActivityEnabled(): Boolean = true

    override fun wrapWithStyle(context: Context, themeId: Int): Context {
        // Only a copy of the configuration is changed, so the passed context keeps its own font
        // scale.
        val conf = Configuration(context.resources.configuration)
        val fontSize = Preference.getDefault().getString("fontSize", "0")
        conf.fontScale = SizeParser.parseSize(fontSize)
        val themedContext = ContextThemeWrapper(context, R.style.VkIm_Theme)
        themedContext.applyOverrideConfiguration(conf)
        return themedContext
    }
}
