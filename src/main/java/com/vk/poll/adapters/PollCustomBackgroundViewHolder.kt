/*
 * Checkbox holder for a user-supplied poll background that shows either upload progress or a
 * thumbnail. While the background has no photo, the image and overlay are cleared and a circular
 * progress bar shows opacity out of maxOpacity. Once a photo exists, the bar is hidden, a gradient
 * bitmap factory for an 84x48 dp thumbnail with 4 dp corners is installed, an image size chosen
 * for that target is loaded, and a thumb overlay is drawn on top.
 */
package com.vk.poll.adapters

import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.vk.core.drawable.CircularProgressDrawable
import com.vk.core.util.Screen
import com.vk.imageloader.view.VKImageView
import com.vk.poll.entities.PollCustomBackground
import com.vk.poll.views.GradientBitmapDrawable
import sova.x.R

class PollCustomBackgroundViewHolder(parent: ViewGroup, callback: kotlin.reflect.KMutableProperty0<Any?>) :
        PollCheckboxHolder<Any>(R.layout.poll_custom_background_item_view, parent, callback) {

    private val progressBar: ProgressBar = itemView.findViewById(R.id.poll_upload_progress)
    private val backgroundImage: VKImageView = itemView.findViewById(R.id.poll_background_iv)

    override fun bind(obj: Any) {
        val customBackground = obj as PollCustomBackground

        customBackground.photo.let { photo ->
            if (photo == null) {
                backgroundImage.clear()
                backgroundImage.setOverlayImage(null)
                progressBar.visibility = View.VISIBLE
                // The circular drawable is created once per holder and reused on later binds, so
                // its stroke width and determinate mode are only set the first time.
                if (progressBar.progressDrawable == null) {
                    progressBar.progressDrawable = CircularProgressDrawable(true).apply {
                        hideBackground(false)
                        setStrokeWidth(2f)
                    }
                    progressBar.isIndeterminate = false
                }
                progressBar.progress = customBackground.opacity
                progressBar.max = customBackground.maxOpacity
            } else {
                progressBar.visibility = View.GONE

                val width = Screen.dp(84)
                val height = Screen.dp(48)
                val radius = Screen.dp(4)

                // Installed before load so the request made below goes through this factory with
                // the photo's color, size and radius.
                backgroundImage.setDrawableFactory(GradientBitmapDrawable.createBitmapProcessorFactory(photo.color, width, height, radius))

                // Picks one of the photo's stored sizes for the same 84x48 dp target and loads its
                // url.
                val image = GradientBitmapDrawable.findClosestImageSize(photo, width, height)
                backgroundImage.load(image.url)
                backgroundImage.setOverlayImage(ContextCompat.getDrawable(itemView.context, R.drawable.bg_poll_bg_thumb))
            }
        }

        // Checked only when callback.get() equals this background; the silent setter is used so that
        // binding does not act as a user toggle.
        setCheckedSilently(callback.get() == customBackground)
    }
}
