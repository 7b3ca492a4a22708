/*
 * Collects the settings of a message list through a fluent builder and turns them into one config
 * object. Each with-method stores one value on the builder and returns the same builder, so calls
 * can be chained. The config constructor then reads every builder field once. Router, engine,
 * cache and both players must be set before construction. The init block dereferences them with !!
 * and throws NullPointerException otherwise. The limit, the flags, the titles and the tag fall
 * back to defaults.
 */
package com.vk.im.ui.components.msg_list

import com.vk.im.engine.ImEngine
import com.vk.im.ui.bridge.ImBridge
import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer
import com.vk.navigation.ActivityHost

class MsgListConfig(b: MsgListConfigBuilder) {
    val router: ActivityHost
    val engine: ImEngine
    val cache: ImBridge
    val audioPlayer: AudioPlayer
    val audioMsgPlayer: AudioMsgPlayer
    val msgLimit: Int
    val keepScroll: Boolean
    val scrollToEnd: Boolean
    val hideEmpty: Boolean
    /**
     * title, subtitle and tag stay mutable after construction, unlike the other fields.
     */
    var title: String
    var subtitle: String
    var tag: String

    /**
     * The setters are private, so values change only through the with-methods. A later call
     * overwrites an earlier one, and nothing is checked until MsgListConfig is built.
     */
    class MsgListConfigBuilder {
        var msgLimit = 50
            private set
        var keepScroll = false
            private set
        var router: ActivityHost? = null
            private set
        var engine: ImEngine? = null
            private set
        var cache: ImBridge? = null
            private set
        var audioPlayer: AudioPlayer? = null
            private set
        var audioMsgPlayer: AudioMsgPlayer? = null
            private set
        var scrollToEnd = false
            private set
        var hideEmpty = false
            private set
        var title: String? = null
            private set
        var subtitle: String? = null
            private set
        /**
         * tag starts as "unknown" and, unlike title and subtitle, is never null.
         */
        var tag = "unknown"
            private set

        fun withRouter(r: ActivityHost): MsgListConfigBuilder {
            router = r
            return this
        }

        fun withEngine(engine: ImEngine): MsgListConfigBuilder {
            this.engine = engine
            return this
        }

        fun withCache(cache: ImBridge): MsgListConfigBuilder {
            this.cache = cache
            return this
        }

        fun withAudioPlayer(audioPlayer: AudioPlayer): MsgListConfigBuilder {
            this.audioPlayer = audioPlayer
            return this
        }

        fun withAudioMsgPlayer(audioMsgPlayer: AudioMsgPlayer): MsgListConfigBuilder {
            this.audioMsgPlayer = audioMsgPlayer
            return this
        }

        fun withKeepScroll(keepScroll: Boolean): MsgListConfigBuilder {
            this.keepScroll = keepScroll
            return this
        }

        // The limit defaults to 50 until set here.
        fun withMsgLimit(msgLimit: Int): MsgListConfigBuilder {
            this.msgLimit = msgLimit
            return this
        }

        // Sets the flag to the value passed in.
        fun withScrollToEnd(scrollToEnd: Boolean): MsgListConfigBuilder {
            this.scrollToEnd = scrollToEnd
            return this
        }

        // Sets the flag to the value passed in.
        fun withHideEmpty(hideEmpty: Boolean): MsgListConfigBuilder {
            this.hideEmpty = hideEmpty
            return this
        }

        /**
         * All three labels are set together; there is no method that sets one of them alone.
         */
        fun withTitles(title: String, subtitle: String, tag: String): MsgListConfigBuilder {
            this.title = title
            this.subtitle = subtitle
            this.tag = tag
            return this
        }
    }

    init {
        // A zero or negative limit fails with IllegalArgumentException before any field is
        // assigned; the default of 50 passes.
        require(b.msgLimit > 0) { "Illegal msgLimit value: " + b.msgLimit }

        // Each !! throws NullPointerException when the matching with-method was never called on
        // the builder.
        router = b.router!!
        engine = b.engine!!
        cache = b.cache!!
        audioPlayer = b.audioPlayer!!
        audioMsgPlayer = b.audioMsgPlayer!!
        msgLimit = b.msgLimit
        keepScroll = b.keepScroll
        scrollToEnd = b.scrollToEnd
        hideEmpty = b.hideEmpty
        // Missing titles become empty strings so these fields stay non-null.
        title = b.title ?: ""
        subtitle = b.subtitle ?: ""
        tag = b.tag
    }
}
