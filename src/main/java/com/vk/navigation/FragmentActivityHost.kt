/*
 * Adapts a platform Fragment to ActivityHost. The context is the fragment's activity, so the
 * fragment must be attached, and started activities report their results back to the fragment.
 */
package com.vk.navigation

import android.app.Fragment
import android.content.Context
import android.content.Intent

internal class FragmentActivityHost(private val fragment: Fragment) : ActivityHost {

    override fun getContext(): Context = fragment.activity!!

    override fun startForResult(intent: Intent, req: Int) {
        fragment.startActivityForResult(intent, req)
    }

}
