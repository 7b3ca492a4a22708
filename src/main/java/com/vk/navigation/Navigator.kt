package com.vk.navigation

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * A FragmentLauncher that can open its screen standalone: without the app's bottom navigation.
 */
open class Navigator : FragmentLauncher {
    constructor(c: Class<out Fragment>) : super(c)
    constructor(c: Class<out Fragment>, args: Bundle?) : super(c, args)
    constructor(c: Class<out Fragment>, a: LaunchBuilder) : super(c, a)

    fun setStandalone(standalone: Boolean): Navigator {
        setHideBottomNavigation(standalone)
        return this
    }

    fun buildIntent(context: Context): Intent = createIntent(context)
}
