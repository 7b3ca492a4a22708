/*
 * Static entry point that forwards a link to LinkOpener2.openPostById with no third argument and
 * returns that call's Boolean result.
 */
package com.vk.common.links

import android.content.Context

class LinkOpener {

    companion object {
        @JvmStatic
        fun openLink(context: Context, url: String, listener: LinkListener?): Boolean =
                LinkOpener2.openPostById(context, url, null, listener)
    }
}
