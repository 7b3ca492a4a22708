/*
 * Routes every link, attachment, document, story, article and chat request from the IM UI to
 * ImNavigator and passes the arguments through unchanged. Each call builds a fresh ImNavigator on
 * the given context, so nothing is kept between calls.
 */
package sova.x.im.sound

import android.content.Context
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.ui.bridge.AttachActions
import sova.im.ImNavigator

object DialogNavigator : AttachActions {

    override fun openUrl(context: Context, url: String) =
        ImNavigator(context).openUrl(url)

    override fun openAttach(context: Context, attach: Attach) =
        ImNavigator(context).openAttach(attach)

    override fun openDoc(context: Context, ref: String) =
        ImNavigator(context).openDoc(ref)

    override fun openStory(context: Context, ref: String) =
        ImNavigator(context).openStory(ref)

    override fun openArticle(context: Context, url: String) =
        ImNavigator(context).openArticle(url)

    override fun openChat(context: Context, peerId: Int, ref: String) =
        ImNavigator(context).openChat(peerId, ref)
}
