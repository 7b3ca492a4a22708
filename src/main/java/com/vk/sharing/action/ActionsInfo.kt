package com.vk.sharing.action

/**
 * What a share offers; built with [Builder].
 */
class ActionsInfo private constructor(val text: String?) {

    class Builder {
        private var text: String? = null

        /** Plain text to share. */
        fun text(text: String): Builder {
            this.text = text
            return this
        }

        fun build(): ActionsInfo = ActionsInfo(text)
    }
}
