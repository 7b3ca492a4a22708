package com.vk.sharing.action

/**
 * What a share offers; built with [Builder]: the text that goes with it, and whether the item may be reposted (sent
 * on as a post) and reposted to the user's own wall.
 */
class ActionsInfo private constructor(val text: String?, val repostAllowed: Boolean, val wallRepostAllowed: Boolean) {

    class Builder {
        private var text: String? = null
        private var repostAllowed = true
        private var wallRepostAllowed = true

        /** Plain text to share. */
        fun text(text: String): Builder {
            this.text = text
            return this
        }

        fun setRepostAllowed(allowed: Boolean): Builder {
            this.repostAllowed = allowed
            return this
        }

        fun setWallRepostAllowed(allowed: Boolean): Builder {
            this.wallRepostAllowed = allowed
            return this
        }

        fun build(): ActionsInfo = ActionsInfo(text, repostAllowed, wallRepostAllowed)
    }
}
