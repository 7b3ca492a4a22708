/*
 * Base activity that forwards its lifecycle, key, back, menu, permission, configuration and result
 * callbacks to a BaseNavigator created in onCreate. A left-menu navigator is used when
 * SOVA.enableDrawer() or Screen.isTablet reports true, and a bottom navigator otherwise; the
 * overridable isDrawerAllowed tells either one whether a drawer may be used. Every forwarding
 * callback dereferences the delegate with !!, so onCreate must run first, and only getResources
 * copes with a missing navigator. During action modes the status bar is recolored from an intent
 * extra, and the saved color is put back when the mode ends.
 */
package com.vk.navigation

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import com.vk.core.util.Screen
import pub.devrel.easypermissions.EasyPermissions
import sova.x.VKActivity
import sova.x.fragments.Checkable2
import sova.x.mods.SOVA
import sova.x.ui.navigation.NavigationDelegateLeftMenu

abstract class NavigationDelegateActivity : VKActivity(), NavigatorProvider, EasyPermissions.PermissionCallbacks {

    /**
     * Assigned only in onCreate, so it is null before that call.
     */
    private var delegate: BaseNavigator? = null

    /**
     * Color resource id taken from the "actionModeStatusBarColor" extra; zero turns the recoloring
     * off.
     */
    @ColorRes
    private var actionModeStatusBarColor: Int = 0
    /**
     * Window color captured when an action mode starts, so that the finish handler can put it
     * back.
     */
    private var originalStatusBarColor: Int = 0
    /**
     * Separates "nothing saved" from a saved color of zero, which originalStatusBarColor alone
     * cannot express.
     */
    private var statusBarColorSaved: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        delegate = if (SOVA.enableDrawer() || Screen.isTablet(this)) {
            createLeftMenu(this)
        } else {
            createBottomMenu(this)
        }

        delegate!!.onCreate(savedInstanceState)

        val intent: Intent = getIntent()
        val extras = intent.extras
        // Without extras, both the theme and the action-mode color keep their zero defaults.
        extras?.let {
            val theme = it.getInt("theme", 0)
            // getInt returns 0 when "theme" is missing, so 0 means no override and the current
            // theme stays.
            if (theme != 0) {
                setTheme(theme)
            }
            actionModeStatusBarColor = it.getInt("actionModeStatusBarColor", 0)
        }
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        super.onActionModeStarted(mode)
        // Recoloring needs a nonzero resource id and API 23 or later. Otherwise nothing is saved,
        // so onActionModeFinished leaves the bar alone.
        if (actionModeStatusBarColor != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.run {
                originalStatusBarColor = statusBarColor
                statusBarColorSaved = true
                // The resource id is resolved to a color int using this activity as the context.
                statusBarColor = ContextCompat.getColor(this@NavigationDelegateActivity, actionModeStatusBarColor)
            }
        }
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        // The color is restored only when one was saved, including a transparent (zero) one.
        if (statusBarColorSaved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.run {
                statusBarColor = originalStatusBarColor
            }
            // Clearing the flag stops a later finish without a matching start from restoring a
            // stale color.
            statusBarColorSaved = false
        }
        super.onActionModeFinished(mode)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        delegate!!.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(state: Bundle?) {
        super.onRestoreInstanceState(state)
        // The platform calls this before onPostCreate, so fragments are restored before the
        // navigator's onRestoreInstanceState receives the same bundle.
        delegate!!.restoreFragments(state)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate!!.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        delegate!!.onResume()
        onNavigationFinished(true)
    }

    override fun onPause() {
        super.onPause()
        delegate!!.onPause()
        onNavigationFinished(false)
    }

    /**
     * The screen came to the front (true, on resume) or left it (false, on pause); calls come in pairs.
     */
    protected open fun onNavigationFinished(handled: Boolean) {}

    override fun onDestroy() {
        super.onDestroy()
        delegate!!.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegate!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The navigator sees each key event first; when it returns true, the default dispatch is
        // skipped.
        return delegate!!.onKeyDown(event) || super.dispatchKeyEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        delegate!!.onNewIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate!!.onConfigurationChanged(newConfig)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The navigator fills the menu on every prepare pass, not once at creation.
        this.delegate!!.onCreateOptionsMenu(menu)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The navigator's return value is ignored, and the superclass result is what gets
        // returned.
        delegate!!.onOptionsItemSelected(item)
        return super.onOptionsItemSelected(item)
    }

    /**
     * A navigator may adapt the resources; a null from adaptResources falls back to the platform
     * resources.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        // before onCreate there is no navigator yet, so the plain resources are used
        return (if (delegate != null) delegate!!.adaptResources(resources) else null) ?: resources
    }

    override fun onBackPressed() {
        // Back that the navigator consumes (an open drawer closes) ends here; else a checked
        // Checkable2 fragment swallows it, and search gets a chance before the default back runs.
        if (delegate!!.onBackPressed()) {
            return
        }
        val fragment = delegate!!.getCurrentFragment()
        if (fragment != null && fragment is Checkable2 && fragment.isChecked()) {
            return
        }
        if (!delegate!!.onSearchRequested()) {
            super.onBackPressed()
        }
    }

    /**
     * Final so subclasses cannot intercept EasyPermissions callbacks; they go straight to the
     * navigator.
     */
    final override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        delegate!!.onPermissionsDenied(requestCode, perms)
    }

    final override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        delegate!!.onPermissionsGranted(requestCode, perms)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Raw permission results reach the navigator after the superclass has handled them.
        delegate!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only a left-menu navigator has a menu to refresh; with the bottom navigator this does
     * nothing.
     */
    fun updateLeftMenu() {
        if (delegate is NavigationDelegateLeftMenu) {
            (delegate as NavigationDelegateLeftMenu).updateMenu()
        }
    }

    /**
     * Throws a NullPointerException if called before onCreate has created the navigator.
     */
    final override fun getNavigator(): BaseNavigator {
        return delegate!!
    }

    override fun onNavigateUp(): Boolean {
        // The up result is whatever shouldShowHome reports; no other up handling happens here.
        return getNavigator().shouldShowHome()
    }

    /**
     * Subclasses return true to let the chosen navigator enable its drawer; this default passes
     * false to both factories.
     */
    protected open fun isDrawerAllowed(): Boolean {
        return false
    }

    companion object {

        protected fun createLeftMenu(activity: NavigationDelegateActivity): NavigationDelegateLeftMenu {
            val enableDrawer = activity.isDrawerAllowed()
            return NavigationDelegateLeftMenu(activity, enableDrawer)
        }

        /**
         * The bottom navigator also gets a toolbar configuration built from the same activity.
         */
        protected fun createBottomMenu(activity: NavigationDelegateActivity): BaseNavigator {
            val enableDrawer = activity.isDrawerAllowed()
            return BottomNavigator(activity, enableDrawer, NavigationDelegateBottomConfig(activity))
        }
    }
}
