/*
 * Opens image, GIF and document viewers for message attachments and tells those viewers where the
 * tapped view sits on screen so they can animate from it. Each viewer gets an adapter that relays
 * open and close to the caller's AttachCallback and measures the views that callback returns by
 * index. windowLocation and clipRect are scratch buffers of this singleton, shared by every
 * adapter and by measureViewRect, so each value is read right after the call that fills it.
 */
package sova.x.im.sound

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.ui.bridge.DocActions
import com.vk.im.ui.utils.ViewUtils
import sova.gifs.GifViewer
import sova.im.AttachmentMapper
import sova.x.PhotoViewer

object AttachPreviewHelper : DocActions {

    private val windowLocation = intArrayOf(0, 0)
    private val clipRect = Rect()


    override fun showImages(selected: Int, photos: List<AttachImage>, host: Activity, callback: DocActions.AttachCallback) {
        // If even one image is local, no viewer opens.
        if (photos.any { it.isLocal }) return
        val files = AttachmentMapper.toPhotos(photos)
        PhotoViewer(host, files, selected, PreviewRectCallback(callback)).show()
    }

    override fun showDocPreview(doc: AttachDoc, host: Activity, callback: DocActions.AttachCallback) {
        GifViewer.fromDocument(host, AttachmentMapper.toDocument(doc), PreviewGifCallback(callback))
    }

    override fun showDoc(doc: AttachDoc, host: Activity, callback: DocActions.AttachCallback) {
        // Local documents are not opened.
        if (doc.isLocal) return
        val viewer = PhotoViewer(host, doc.url, doc.title, PreviewRectCallback(callback))
        viewer.prepare()
        viewer.show()
    }

    class PreviewRectCallback(private val host: DocActions.AttachCallback) : PhotoViewer.PhotoViewerAdapter() {

        override fun onOpened() = host.onShow()

        override fun onDismissed() = host.onHide()

        /**
         * Fills rect with the view's window bounds, then sets insets to how much of the view lies
         * outside the root view: with a root of height 1000, a view at y -30 gets top 30, and a
         * view at y 900 with height 200 gets bottom 100. When the view or root is missing, or the
         * view fits, the insets stay as passed in.
         */
        override fun getPhotoBounds(photoIndex: Int, rect: Rect, insets: Rect) {
            measureViewRect(host, photoIndex, rect)

            val view = host.getViewById(photoIndex) ?: return
            val parent = host.getRootView() ?: return

            val targetLocation = ViewUtils.locationDifference(view, parent)

            if (targetLocation.y < 0) {
                insets.top = -targetLocation.y
            }

            if (targetLocation.y + view.height > parent.height) {
                insets.bottom = targetLocation.y + view.height - parent.height
            }
        }
    }

    class PreviewGifCallback(private val host: DocActions.AttachCallback) : GifViewer.CallbackAdapter() {
        override fun onOpened() = host.onShow()

        override fun onClosed() = host.onHide()

        override fun getSourceRect(): Rect? {
            val rect = Rect()
            val target = host.getViewById(0)
            measureViewRect(host, 0, rect)
            // Moves the rect down by the view's measured height; with no view the rect stays empty
            // and the offset is 0.
            rect.offset(0, target?.measuredHeight ?: 0)
            return rect
        }

        override fun getSourceSize(): IntArray? {
            val target = host.getViewById(0) ?: return super.getSourceSize()
            val parent = host.getRootView() ?: return super.getSourceSize()

            // Whatever part of the root's height is not visible becomes the inset.
            parent.getLocalVisibleRect(clipRect)
            val inset = parent.height - clipRect.height()

            parent.getLocationOnScreen(windowLocation)
            clipRect.set(windowLocation[0], windowLocation[1], windowLocation[0] + parent.width, windowLocation[1] + parent.height - inset)

            val targetLocation = ViewUtils.locationDifference(target, parent)
            // Returns how much of the target is hidden at the top and bottom: top is how far it
            // sits above the root, bottom is how far it passes the visible height. For a root of
            // 1000 with 900 visible, so inset 100, a target at y 850 with height 100 gives bottom
            // 850 + 100 - 1000 + 100 = 50.
            return intArrayOf(
                if (targetLocation.y < 0) -targetLocation.y else 0, // top
                if (targetLocation.y + target.height <= parent.height - inset) 0 else targetLocation.y + target.height - parent.height + inset // bottom
            )
        }

        /**
         * Returns a copy of the view's drawing-cache bitmap, or null when there is no view or no cache.
         */
        override fun getPreviewBitmap(): Bitmap? {
            val view = host.getViewById(0)
            if (view != null) {
                view.isDrawingCacheEnabled = true
                val cache = view.getDrawingCache(true)
                if (cache != null) {
                    // The copy is taken before the drawing cache is turned off, so the result does
                    // not depend on the cache bitmap; a null config falls back to ARGB_8888.
                    val copy = cache.copy(cache.config ?: Bitmap.Config.ARGB_8888, false)
                    view.isDrawingCacheEnabled = false
                    return copy
                }
            }
            return null
        }
    }

    /**
     * Writes the view's window-relative bounds into rect, or empties rect when the callback has no
     * view for that index.
     */
    private fun measureViewRect(host: DocActions.AttachCallback, photoIndex: Int, rect: Rect) {
        val view = host.getViewById(photoIndex)
        if (view != null) {
            view.getLocationInWindow(windowLocation)
            val x = windowLocation[0]
            val y = windowLocation[1]
            rect.set(x, y, x + view.width, y + view.height)
        } else {
            rect.setEmpty()
        }
    }
}
