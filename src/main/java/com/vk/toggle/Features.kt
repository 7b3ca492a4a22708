/*
 * Builds feature toggle maps from the Type defaults: buildToggles picks each entry's enabled or
 * disabled default string, and populateToggles turns that string into a typed toggle.
 * enabledToggles and disabledToggles build a new map on every read, so edits to a returned map do
 * not carry over to the next read.
 */
package com.vk.toggle

class Features {

    companion object {

        private fun buildToggles(isEnabledByDefault: Boolean) : HashMap<String, Toggles.Toggle<*>> {
            val mappings = HashMap<String, String>().apply {
                Type.values().forEach {
                    put(it.key, if (isEnabledByDefault) it.defaultEnabled else it.defaultDisabled)
                }
            }
            return hashMapOf<String, Toggles.Toggle<*>>().apply { populateToggles(mappings, this) }
        }

        val enabledToggles: HashMap<String, Toggles.Toggle<*>>
            get() = buildToggles(true)

        val disabledToggles: HashMap<String, Toggles.Toggle<*>>
            get() = buildToggles(false)

        /**
         * Keys that match no Type entry are skipped, and an entry already in result under the same
         * key is replaced. Boolean toggles use toBoolean, so only the string true in any letter
         * case gives true; VOIP_VIDEO_CALLS_EXPERIMENT keeps its raw string.
         */
        fun populateToggles(mappings: HashMap<String, String>, result: HashMap<String, Toggles.Toggle<*>>) {
            mappings.entries.forEach {
                when (it.key) {
                    Type.STORY_ANIMATION_STICKERS.key -> result[it.key] = Toggles.BooleanToggle(it.key, it.value.toBoolean())
                    Type.PODCASTS.key -> result[it.key] = Toggles.BooleanToggle(it.key, it.value.toBoolean())
                    Type.VOIP_VIDEO_CALLS_EXPERIMENT.key -> result[it.key] = Toggles.StringToggle(it.key, it.value)
                    Type.VK_APPS_ABOUT_SERVICE_ENABLED.key -> result[it.key] = Toggles.BooleanToggle(it.key, it.value.toBoolean())
                }
            }
        }
    }

    /**
     * Both defaults are kept as strings and are parsed only later, in populateToggles.
     */
    enum class Type constructor(val key: String, val defaultDisabled: String, val defaultEnabled: String) {
        STORY_ANIMATION_STICKERS(key = "feature_android_story_animation_stickers", defaultDisabled = "false", defaultEnabled = "true"),
        PODCASTS(key = "feature_podcasts", defaultDisabled = "false", defaultEnabled = "true"),
        VOIP_VIDEO_CALLS_EXPERIMENT(key = "calls_video", defaultDisabled = "", defaultEnabled = ""),
        VK_APPS_ABOUT_SERVICE_ENABLED(key = "vk_apps_about_service_enabled", defaultDisabled = "false", defaultEnabled = "true")
    }

}
