/*
 * Holds an account's recognised experiments and finds them by type. fromJsonArray turns a JSON
 * array of name/value objects into typed Experiment instances, dropping every entry whose type
 * resolves to UNKNOWN. toJson wraps each experiment's own JSON under an "array" key; since
 * Experiment.toJson writes the constant's name, that output parses back with byServerName false.
 */
package com.vk.dto.account

import com.vk.core.serialize.JsonSerializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ExperimentList(private val experiments: List<com.vk.dto.account.experiment.Experiment>) : JsonSerializable {

    fun containsType(type: com.vk.dto.account.experiment.Experiment.Type) = experiments.any { it.type == type }

    fun findByType(type: com.vk.dto.account.experiment.Experiment.Type) = experiments.firstOrNull { it.type == type }

    /**
     * If building the array throws JSONException, an empty array is stored instead, so the result
     * always has an "array" key.
     */
    override fun toJson() = JSONObject().put("array", try {
        JSONArray().also {
            for (experiment in experiments) {
                it.put(experiment.toJson())
            }
        }
    } catch (ignorded: JSONException) {
        JSONArray()
    })

    companion object {
        // A null array gives an empty list; an element that is not a JSON object makes
        // getJSONObject throw.
        fun fromJsonArray(array: JSONArray?, byServerName: Boolean): ExperimentList {
            if (array == null) return ExperimentList(emptyList())

            val list = ArrayList<com.vk.dto.account.experiment.Experiment>(array.length())

            for (index in 0 until array.length()) {
                val experiment = parseExperiment(array.getJSONObject(index), byServerName)
                if (experiment.type != com.vk.dto.account.experiment.Experiment.Type.UNKNOWN) {
                    list.add(experiment)
                }
            }

            return ExperimentList(list)
        }

        private fun parseExperiment(json: JSONObject, byServerName: Boolean): com.vk.dto.account.experiment.Experiment {
            val typeName = json.optString("name") ?: ""
            // With byServerName the name is compared with each Type's serverName, so "video_calls"
            // gives VIDEO_CALLS; otherwise it is upper-cased and looked up as a constant name, so
            // "video_calls" also gives VIDEO_CALLS. An absent name or no match yields UNKNOWN,
            // which the caller drops.
            val type =
                    if (byServerName) {
                        com.vk.dto.account.experiment.Experiment.Type.values().firstOrNull { it.serverName == typeName }
                                ?: com.vk.dto.account.experiment.Experiment.Type.UNKNOWN
                    } else {
                        try {
                            com.vk.dto.account.experiment.Experiment.Type.valueOf(typeName.toUpperCase())
                        } catch (exception: IllegalArgumentException) {
                            com.vk.dto.account.experiment.Experiment.Type.UNKNOWN
                        }
                    }
            val value = json.optString("value")
            // Four types get their own subclasses, the anonymous-posts one with default switcher
            // texts when those keys are absent; all others become a plain Experiment.
            return when (type) {
                com.vk.dto.account.experiment.Experiment.Type.ANONYMOUS_POSTS -> com.vk.dto.account.experiment.AnonymousPostsExperiment(
                        value,
                        json.optString("switcher_title", "Анонимная запись"),
                        json.optString("switcher_text", "Только сегодня Вы можете публиковать анонимно")
                )
                com.vk.dto.account.experiment.Experiment.Type.STORIES_IM_LAYOUT -> com.vk.dto.account.experiment.StoriesImLayoutExperiment(value)
                com.vk.dto.account.experiment.Experiment.Type.VIDEO_CALLS -> com.vk.dto.account.experiment.VideoCallsExperiment(value)
                com.vk.dto.account.experiment.Experiment.Type.VIDEO_COMPRESSION_EXPERIMENT -> com.vk.dto.account.experiment.VideoConversionExperiment(value)
                else -> com.vk.dto.account.experiment.Experiment(type, value)
            }
        }
    }
}
