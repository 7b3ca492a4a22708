package com.vk.navigation

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StyleRes
import sova.x.FragmentWrapperActivity
import sova.x.R
import java.util.UUID

/**
 * Packs a fragment class and its args into an intent for a host activity, which is
 * FragmentWrapperActivity unless another is given.
 */
open class FragmentLauncher : NavigationArgs {
    private val fragmentClass: Class<out Fragment>
    private val activityClass: Class<out Activity>
    @JvmField
    protected val args: Bundle
    private var extraBundle: Bundle? = null

    constructor(c: Class<out Fragment>) : this(c, null as Class<out Activity>?, null, null) {}
    constructor(c: Class<out Fragment>, args: Bundle?) : this(c, null as Class<out Activity>?, args, null) {}

    constructor(c: Class<out Fragment>, a: Class<out Activity>?) : this(c, a, null, null) {}

    constructor(c: Class<out Fragment>, a: Class<out Activity>?, args: Bundle?) : this(c, a, args, null) {}
    constructor(c: Class<out Fragment>, a: LaunchBuilder) : this(c, a.activityClass, null, a.args) {}
    constructor(c: Class<out Fragment>, a: LaunchBuilder, args: Bundle?) : this(c, a.activityClass, args, a.args) {}

    /**
     * args is never null after this, so setters such as setHideBottomNavigation can always write
     * into it.
     */
    private constructor(c: Class<out Fragment>, activity: Class<out Activity>?, args: Bundle?, extra: Bundle?) : super() {
        fragmentClass = c
        activityClass = activity ?: FragmentWrapperActivity::class.java
        this.args = args ?: Bundle()
        extraBundle = extra
    }

    fun startNow(context: Context) {
        // When shouldLaunch returns false nothing runs, including the hooks.
        if (shouldLaunch()) {
            onBeforeLaunch(context)
            val intent = createIntent(context)
            // This flag is required when starting from a non-activity context. The assignment
            // replaces any flags the built intent already carried.
            if (context !is Activity) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            onLaunched()
        }
    }

    fun open(context: Context) = startNow(context)

    fun go(context: Context) = startNow(context)

    fun start(context: Context) = startNow(context)

    /** The arguments the fragment gets, for the builders' setters. */
    protected fun getArgs(): Bundle = args

    fun startFromFragment(fragment: Fragment) {
        if (shouldLaunch()) {
            // The fragment must be attached, because its activity is null otherwise.
            onBeforeLaunch(fragment.activity)
            fragment.startActivity(createIntent(fragment.activity))
            onLaunched()
        }
    }

    fun startForResult(activity: Activity, requestCode: Int) {
        if (shouldLaunch()) {
            onBeforeLaunch(activity)
            activity.startActivityForResult(createIntent(activity), requestCode)
            onLaunched()
        }
    }

    fun startFragmentForResult(from: Fragment, requestCode: Int) {
        if (shouldLaunch()) {
            onBeforeLaunch(from.activity)
            // Starting from the fragment delivers the result to that fragment's onActivityResult.
            from.startActivityForResult(createIntent(from.activity), requestCode)
            onLaunched()
        }
    }

    protected open fun onLaunched() {}

    protected open fun onBeforeLaunch(context: Context) {}

    protected open fun shouldLaunch(): Boolean {
        return true
    }

    /**
     * Each call mints and registers a new id.
     */
    open fun createIntent(context: Context): Intent {
        return buildIntent(fragmentClass, args, activityClass, extraBundle, context)
    }

    fun createFragment(): Fragment {
        val fragment = fragmentClass.newInstance()
        fragment.arguments = args
        return fragment
    }

    fun setHideBottomNavigation(hide: Boolean): FragmentLauncher {
        args.putBoolean(NO_BOTTOM_NAV_KEY, hide)
        return this
    }

    fun setWindowBackground(color: Int) {
        args.putInt("window_background", color)
    }

    class ResolvedTarget internal constructor(val fragmentClass: Class<out Fragment>, val args: Bundle?)
    /**
     * activityClass replaces the host activity. args here are merged into the top level of the
     * launch bundle, not into the fragment's arguments.
     */
    abstract class LaunchBuilder {
        val activityClass: Class<out Activity>
        @JvmField
        val args: Bundle

        constructor(ac: Class<out Activity>) {
            activityClass = ac
            args = Bundle()
        }

        private constructor(ac: Class<out Activity>, args: Bundle) {
            activityClass = ac
            this.args = args
        }

        fun withTheme(@StyleRes theme: Int): LaunchBuilder {
            args.putInt("theme", theme)
            return this
        }

        companion object
    }

    companion object {
        const val NO_BOTTOM_NAV_KEY = "no_bottom_navigation"

        // Ids of launch bundles built by this process; only those are resolved back into targets
        private val fragmentIds: HashSet<String> = HashSet<String>()

        @JvmStatic
        fun start(c: Class<out Fragment>, args: Bundle?, context: Context) {
            FragmentLauncher(c, args).startNow(context)
        }

        @JvmStatic
        fun start(c: Class<out Fragment>, context: Context) {
            FragmentLauncher(c).startNow(context)
        }

        @JvmStatic
        fun startForResult(c: Class<out Fragment>, args: Bundle?, activity: Activity, requestCode: Int) {
            FragmentLauncher(c, args).startForResult(activity, requestCode)
        }

        @JvmStatic
        fun resolveTarget(args: Bundle?): ResolvedTarget? {
            val id = args?.getString("id")
            if (fragmentIds.contains(id)) {
                val fragment = args?.getSerializable("class") as Class<out Fragment>?
                if (fragment != null) {
                    return ResolvedTarget(fragment, args?.getBundle("args"))
                }
            }
            return null
        }

        /**
         * The launch bundle holds "class" (the fragment class), "args" (its arguments) and "id" (a
         * fresh UUID), with the extras applied on top. An extra named "class", "args" or "id"
         * overrides the built value. For example, a builder after withTheme(5) yields {class,
         * args, id, theme=5}.
         */
        private fun buildIntent(fragment: Class<out Fragment>, args: Bundle?, activity: Class<out Activity>, extra: Bundle?, context: Context): Intent {
            val b = Bundle()
            b.putSerializable("class", fragment)
            b.putBundle("args", args)
            val id = UUID.randomUUID().toString()
            b.putString("id", id)
            // The id is registered before anything starts, so it resolves even if the launch never
            // happens. Ids are only ever added, so the set grows with every intent built.
            fragmentIds.add(id)
            if (extra != null) b.putAll(extra)
            // A NavigatorProvider context can change the activity or the extras through its
            // navigator.
            var intent = if (context is NavigatorProvider) context.getNavigator().createIntent(context, activity, b) else Intent(context, activity).putExtras(b)
            // Dialog selection always opens as a plain activity, bypassing the navigator
            if (fragment.name == "sova.app.fragments.messages.dialogs.DialogsFragment" && args != null && args.getBoolean("args_is_selection_mode", false)) intent = Intent(context, activity).putExtras(b)
            return intent
        }
    }
}
