package com.vk.navigation

import android.app.Activity
import android.app.Fragment
import android.os.Build
import android.os.Bundle
import sova.x.R

/**
 * Keeps one fragment per class in fragmentClasses, tagged with its class name and hidden or shown
 * rather than recreated. Any other class shares the single CURRENT_FRAGMENT_KEY slot.
 */
class FragmentSwitcher(private val fragmentClasses: Array<Class<out Fragment>>, private val listener: FragmentSwitcher.Listener?) : FragmentsLogic {
    interface Listener {
        fun onFragment(fragment: Fragment?)
    }

    override fun replaceFragment(activity: Activity, fragmentClass: Class<out Fragment>, args: Bundle?): Fragment {
        val fragmentManager = activity.fragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val oldFragment = findFragment(activity)
        var contains = oldFragment != null
        for (clazz in fragmentClasses) {
            val existingFragment = fragmentManager.findFragmentByTag(clazz.tag)
            if (existingFragment != null && clazz != fragmentClass) {
                fragmentTransaction.hide(existingFragment)
                // The flag is kept in the arguments so restoreFragments can hide the fragment
                // again after recreation. A fragment without arguments gets no flag.
                existingFragment.arguments?.putBoolean(HIDDEN_FLAG_KEY, true)
            }
            // contains is only true while oldFragment is non-null, so the assertion holds.
            if (contains && clazz == oldFragment!!.javaClass) {
                contains = false
            }
        }
        // The current fragment is not one of the cached ones, so it is dropped instead of hidden
        if (contains) {
            fragmentTransaction.remove(oldFragment!!)
        }
        // All non-cached classes share this tag, so at most one of them exists at a time.
        val tag = if (fragmentClasses.contains(fragmentClass)) fragmentClass.tag else CURRENT_FRAGMENT_KEY
        var newFragment = if (contains && tag == CURRENT_FRAGMENT_KEY) null else fragmentManager.findFragmentByTag(tag)
        if (newFragment == null) {
            // Needs a public no-argument constructor.
            newFragment = fragmentClass.newInstance()
            newFragment!!.arguments = args ?: Bundle()
            fragmentTransaction.add(R.id.fragment_wrapper, newFragment, tag)
        } else {
            newFragment.arguments?.putBoolean(HIDDEN_FLAG_KEY, false)
            fragmentTransaction.show(newFragment)
        }
        // From API 24 the commit runs synchronously, so the fragment is attached before the
        // listener and the caller get it. Allowing state loss lets a switch go through even after
        // onSaveInstanceState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fragmentTransaction.commitNowAllowingStateLoss()
        } else {
            fragmentTransaction.commitAllowingStateLoss()
        }
        if (listener != null) {
            listener.onFragment(newFragment)
        }
        return newFragment

    }

    fun findFragment(activity: Activity, clazz: Class<out Fragment>): Fragment? {
        val fragmentManager = activity.fragmentManager
        return fragmentManager.findFragmentByTag(clazz.tag)
    }

    /**
     * A non-cached fragment takes precedence. Otherwise this returns the first visible cached
     * fragment in fragmentClasses order, or null.
     */
    override fun findFragment(activity: Activity): Fragment? {
        val fragmentManager = activity.fragmentManager
        var fragment = fragmentManager.findFragmentByTag(CURRENT_FRAGMENT_KEY)
        if (fragment != null) {
            return fragment
        }
        for (clazz in fragmentClasses) {
            fragment = fragmentManager.findFragmentByTag(clazz.tag)
            if (fragment != null && !fragment.isHidden) {
                return fragment
            }
        }
        return null
    }

    /**
     * state is not read. A fragment flagged hidden that comes back shown after recreation is
     * hidden again. Every other class goes to the listener, including classes with no fragment,
     * which arrive as null.
     */
    override fun restoreFragments(activity: Activity, state: Bundle?) {
        val fragmentManager = activity.fragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        for (clazz in fragmentClasses) {
            val fragment = fragmentManager.findFragmentByTag(clazz.tag)
            val args = fragment?.arguments
            if (fragment != null && args != null && args.getBoolean(HIDDEN_FLAG_KEY) && !fragment.isHidden) {
                fragmentTransaction.hide(fragment)
            } else {
                listener?.onFragment(fragment)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fragmentTransaction.commitNowAllowingStateLoss()
        } else {
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    private val Class<out Fragment>.tag: String
        get() = this.name

    private companion object {
        private val HIDDEN_FLAG_KEY = "_FRAGMENT_LOGIC_CACHED_FRAGMENT_HIDED"
        private val CURRENT_FRAGMENT_KEY = "current_fragment"
    }
}
