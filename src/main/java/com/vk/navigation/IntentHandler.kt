package com.vk.navigation

import android.content.Intent

/**
 * Fragments implementing this receive new intents from BaseNavigator outside fragment mode.
 */
interface IntentHandler {
    fun handleIntent(intent: Intent)
}
