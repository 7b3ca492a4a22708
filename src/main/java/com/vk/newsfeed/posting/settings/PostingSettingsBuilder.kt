/*
 * Collects launch arguments for the posting settings screen as boolean flags in args, and each
 * with-method sets one key to true and returns the builder so calls chain. The keys fb, tw, ad and
 * commentsClosing become the fragment's initial switch states, while the other keys control which
 * switches appear and whether they can be toggled.
 */
package com.vk.newsfeed.posting.settings

import android.content.Context

import com.vk.navigation.FragmentLauncher
import com.vk.newsfeed.posting.PostingFragmentBuilder

class PostingSettingsBuilder(context: Context) : FragmentLauncher(PostingSettingsFragment::class.java, PostingFragmentBuilder.createBuilder(context)) {
    init {
        setHideBottomNavigation(true)
    }

    fun withFacebook(): PostingSettingsBuilder {
        args.putBoolean("fb", true)
        return this
    }

    fun withTwitter(): PostingSettingsBuilder {
        args.putBoolean("tw", true)
        return this
    }

    fun withAd(): PostingSettingsBuilder {
        args.putBoolean("ad", true)
        return this
    }

    fun withCommentsClosing(): PostingSettingsBuilder {
        args.putBoolean("commentsClosing", true)
        return this
    }

    fun withSocialExportForbidden(): PostingSettingsBuilder {
        args.putBoolean("socialExportForbidden", true)
        return this
    }

    fun withSocialExportInvisible(): PostingSettingsBuilder {
        args.putBoolean("socialExportInvisible", true)
        return this
    }

    fun withAdAvailable(): PostingSettingsBuilder {
        args.putBoolean("adAvailable", true)
        return this
    }

    fun withCommentsClosingAvailable(): PostingSettingsBuilder {
        args.putBoolean("keyCommentsClosingAvailable", true)
        return this
    }

    /**
     * When this is set, PostingSettingsFragment disables the comments-closing switch. It only has
     * an effect together with withCommentsClosingAvailable.
     */
    fun withCommentsClosingEnabled(): PostingSettingsBuilder {
        args.putBoolean("keyCommentsClosingEnabled", true)
        return this
    }
}
