/*
 * Callbacks that the host implements for the UI. They open an attachment, or a link, document,
 * story or article by URL, or a chat given a peer id and text.
 */
package com.vk.im.ui.bridge

import android.content.Context
import com.vk.im.engine.models.attaches.Attach

interface AttachActions {

    fun openAttach(context: Context, attach: Attach)
    fun openUrl(context: Context, url: String)
    fun openDoc(context: Context, url: String)
    fun openStory(context: Context, url: String)
    fun openArticle(context: Context, url: String)
    fun openChat(context: Context, peerId: Int, text: String)

}
