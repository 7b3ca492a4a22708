package sova.x.helpers

import android.app.Fragment
import android.support.v7.widget.Toolbar
import com.vk.navigation.NavigationHost

/**
 * Whether a screen's toolbar offers a way back: a screen opened on top of another one does, the
 * first screen of the app's task does not.
 */
object ContentBackHelper {

    @JvmStatic
    fun needsBackButton(fragment: Fragment): Boolean = fragment.activity?.isTaskRoot == false

    /** A screen with nothing to go back to shows no navigation button (unless its host's navigator set one). */
    @JvmStatic
    fun attachToolbar(fragment: Fragment, toolbar: Toolbar) {
        if (!needsBackButton(fragment) && fragment.activity !is NavigationHost) {
            toolbar.navigationIcon = null
        }
    }
}
