/*
 * Adds switcher title and text to the base experiment's JSON; if the base gives null, null is
 * returned, and on a JSONException the object is returned as filled so far.
 */
package com.vk.dto.account.experiment

import org.json.JSONException
import org.json.JSONObject

class AnonymousPostsExperiment(value: String? = null, private val switcherTitle: String? = null, private val switcherText: String? = null) : Experiment(Experiment.Type.ANONYMOUS_POSTS, value) {
    override fun toJson(): JSONObject? {
        val json = super.toJson()
        return try {
            json?.put("switcher_title", switcherTitle)
            json?.put("switcher_text", switcherText)
            json
        } catch (exception: JSONException) {
            json
        }
    }

    companion object
}
