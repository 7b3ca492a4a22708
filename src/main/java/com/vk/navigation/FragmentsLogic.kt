/*
 * Defines how an activity places, finds and restores its single content fragment. A lazily built
 * default keeps that fragment in the fragment_wrapper container.
 */
package com.vk.navigation

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import sova.x.R

interface FragmentsLogic {

    fun replaceFragment(activity: Activity, cls: Class<out Fragment>, arguments: Bundle?): Fragment

    fun findFragment(activity: Activity): Fragment?

    fun restoreFragments(activity: Activity, state: Bundle?)

    companion object {

        val defaultLogic: FragmentsLogic by lazy { object : FragmentsLogic {
            override fun replaceFragment(activity: Activity, cls: Class<out Fragment>, arguments: Bundle?): Fragment {
                val f = cls.newInstance()
                // Null arguments become an empty Bundle, so the new fragment starts with non-null
                // arguments.
                f.arguments = arguments ?: Bundle()
                // Allowing state loss lets the replace run even after the activity has saved its
                // state, though the change may then be lost on recreation.
                activity.fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_wrapper, f, null)
                    .commitAllowingStateLoss()
                return f
            }

            override fun findFragment(activity: Activity): Fragment? {
                return activity.fragmentManager.findFragmentById(R.id.fragment_wrapper)
            }

            /**
             * The default does nothing on restore.
             */
            override fun restoreFragments(activity: Activity, state: Bundle?) {}

        } }
    }
}
