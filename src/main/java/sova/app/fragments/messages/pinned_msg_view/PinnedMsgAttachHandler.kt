/*
 * Handles taps inside the pinned-message screen. Images open in a photo viewer over the message's
 * synced images. Docs open as GIFs, as image previews, as browser links or as downloads, and other
 * attaches go to the content component's attach actions. Each viewer callback stops the content
 * component while the viewer is shown and starts it again on close. For photo transitions,
 * AttachPhotoCallback finds the on-screen view of each image and reports its window rect, plus how
 * much of it the list clips.
 */
package sova.app.fragments.messages.pinned_msg_view

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.support.annotation.UiThread
import android.view.View
import android.widget.Toast
import com.vk.core.extensions.getWindowRect
import com.vk.core.util.LinkUtils
import com.vk.dto.photo.Photo
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.utils.AttachUtils
import com.vk.im.ui.components.pinned_msg.content.ContentListener
import com.vk.im.ui.components.pinned_msg.content.PinnedMsgComponent
import com.vk.im.ui.utils.ViewUtils
import com.vk.permission.PermissionHelper
import sova.gifs.GifViewer
import sova.im.AttachmentMapper
import sova.x.PhotoViewer
import sova.x.R

@UiThread
class PinnedMsgAttachHandler(private val fragment: PinnedMsgViewFragment, private val contentComponent: PinnedMsgComponent) : ContentListener {

    private val context: Context
        get() = fragment.activity

    /**
     * Images and docs are dispatched by type first; anything else falls through to the shared
     * attach actions.
     */
    override fun onAttachClick(msg: Msg, fwdMsg: FwdMsg?, attach: Attach) {
        if (attach is AttachImage) {
            onImageAttachClick(msg, fwdMsg, attach)
            return
        }
        if (attach is AttachDoc) {
            onDocClick(attach)
            return
        }
        contentComponent.mediaHelper.attachActions.openAttach(context, attach)
    }

    override fun onMemberClick(member: Member) {
        contentComponent.mediaHelper.memberActions.openMember(context, member)
    }

    private fun onImageAttachClick(msg: Msg?, fwdMsg: FwdMsg?, image: AttachImage) {

        // A forwarded message takes priority over the outer message. Without one, only a
        // MsgFromUser supplies attachments here, so any other message kind opens nothing.
        val attachments: MessageAttachments?
        if (fwdMsg != null) {
            attachments = fwdMsg
        } else attachments = if (msg is MsgFromUser) {
            msg
        } else {
            return
        }
        // Only images whose sync state is DONE are shown, so the tapped image's index is looked up
        // by localId in this filtered list. If the tapped image isn't synced, startIndex is -1 and
        // nothing opens.
        val images = attachments.getAttachesOf(AttachImage::class.java, false).filter { it.syncState == AttachSyncState.DONE }
        val startIndex = images.indexOfFirst { it.localId == image.localId }
        val photos = AttachmentMapper.toPhotos(images)
        if (startIndex < 0) {
            return
        }
        val callback = AttachPhotoCallback(images, photos)
        PhotoViewer(fragment.activity, photos, startIndex, callback).show()
    }

    private fun onDocClick(docAttach: AttachDoc) {
        // GIF is decided by extension alone and wins over the image check. An image-typed doc also
        // needs a preview or video preview to open in the photo viewer.
        val isGif = docAttach.extension.equals("gif", ignoreCase = true)
        val isDocImage = AttachUtils.getMimeType(docAttach).contains("image")
        val previewIsImage = docAttach.hasPreview() || docAttach.hasVideoPreview()

        when {
            isGif -> {
                val gifDoc = AttachmentMapper.toDocument(docAttach)
                val callback = object : GifViewer.CallbackAdapter() {
                    override fun onOpened() {
                        contentComponent.stop()
                    }

                    override fun onClosed() {
                        contentComponent.start()
                    }
                }
                GifViewer.fromDocument(fragment.activity, gifDoc, callback)
            }

            isDocImage && previewIsImage -> {
                val context = fragment.activity
                val url = docAttach.url
                val callback = object : PhotoViewer.PhotoViewerAdapter() {
                    override fun onOpened() {
                        contentComponent.stop()
                    }

                    override fun onDismissed() {
                        contentComponent.start()
                    }
                }
                PhotoViewer(context, url, docAttach.title, callback).show()
            }

            else -> {
                val context = fragment.activity
                val uri = Uri.parse(docAttach.url)
                val scheme = uri.scheme
                // Only http and https links go through tryOpenUri. If no app takes the link, a
                // toast is shown and the file is downloaded once the storage permission is
                // granted. Any other scheme goes to openUrl.
                if (scheme != null && (scheme == "http" || scheme == "https")) {
                    if (!LinkUtils.tryOpenUri(context, uri)) {
                        PermissionHelper.requestPermissionsWithFragment(context, PermissionHelper.externalStoragePermissions,
                                R.string.permissions_storage, R.string.permissions_storage, {
                            Toast.makeText(context, R.string.vkim_download_started, Toast.LENGTH_SHORT).show()
                            LinkUtils.downloadFile(context, docAttach.title, docAttach.url)
                        }, null)
                    }
                } else {
                    LinkUtils.openUrl(context, docAttach.url)
                }
            }
        }
    }

    /**
     * The code treats offset.y as the view's top relative to the list and writes the clipped
     * amounts into dst. For example, y = -30 gives dst.top = 30, and y = 500 with view height 200
     * and list height 600 gives dst.bottom = 100. dst is left unchanged when the root has no
     * R.id.list view or when the view isn't clipped.
     */
    private fun applyListOffset(view: View, dst: Rect) {
        val rootView = view.rootView
        val listView = rootView.findViewById<View>(R.id.list) ?: return
        val offset = ViewUtils.locationDifference(view, listView)
        if (offset.y < 0) {
            dst.top = -offset.y
        }
        if (offset.y + view.height > listView.height) {
            dst.bottom = offset.y + view.height - listView.height
        }
    }

    /**
     * images is the filtered list the viewer was opened with, so the index the viewer passes in is
     * looked up directly in it.
     */
    private inner class AttachPhotoCallback(private val images: List<AttachImage>, private val photos: List<Photo>) : PhotoViewer.PhotoViewerAdapter() {

        /**
         * If the image's view isn't currently shown by the content component, the adapter's
         * default bounds are used instead.
         */
        override fun getPhotoBounds(index: Int, src: Rect, dst: Rect) {
            val attach = images[index]
            val childView = contentComponent.getChildView(attach.localId)
            if (childView == null) {
                super.getPhotoBounds(index, src, dst)
                return
            }
            childView.getWindowRect(src)
            applyListOffset(childView, dst)
        }

        override fun onOpened() {
            contentComponent.stop()
        }

        override fun onDismissed() {
            contentComponent.start()
        }
    }


}
