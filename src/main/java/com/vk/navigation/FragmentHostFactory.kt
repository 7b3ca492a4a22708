/*
 * Exposes the internal fragment-backed ActivityHost through one public factory method.
 */
package com.vk.navigation

import android.app.Fragment

object FragmentHostFactory {

    fun create(fragment: Fragment) : ActivityHost = FragmentActivityHost(fragment)

}
