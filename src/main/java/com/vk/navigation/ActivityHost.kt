/*
 * Abstracts a source of a Context that can launch activities for results.
 */
package com.vk.navigation

import android.content.Context
import android.content.Intent

interface ActivityHost {

    fun getContext(): Context?

    fun startForResult(intent: Intent, req: Int)

}
