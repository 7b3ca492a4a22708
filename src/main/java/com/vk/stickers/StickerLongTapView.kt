/*
 * Lays out the long-tap sticker preview: a progress spinner, a static image view and an animation
 * view stacked in the centre, plus an action menu kept below the bottom edge until it is opened.
 * bind loads either the animation URL or the preview-size image URL, and it skips the reload when
 * the URL matches currentSource. The load callbacks hide the spinner and play a short bounce.
 * onPreviewClick slides the menu into view for allowed stickers and otherwise marks it pending, so
 * a later bind of an allowed sticker opens it. Menu taps and backdrop taps are forwarded to the
 * MenuListener set by the owner.
 */
package com.vk.stickers

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.vk.core.util.AppContextHolder
import com.vk.core.util.Screen
import com.vk.dto.stickers.StickerItem
import com.vk.imageloader.ImageLoadListener
import com.vk.stickers.views.StickerImageView
import com.vk.stickers.views.animation.OnLoadAnimationCallback
import com.vk.stickers.views.animation.StickerAnimationView

class StickerLongTapView(context: Context?) : FrameLayout(context) {

    private val interpolator = AccelerateDecelerateInterpolator()
    private lateinit var animationView: StickerAnimationView
    private lateinit var imageView: StickerImageView
    private lateinit var progressBar: ProgressBar
    /**
     * URL currently shown or loading; bind compares against it to avoid reloading the same
     * content.
     */
    private var currentSource: String? = null
    private var item: StickerItem? = null
    private lateinit var menu: LinearLayout
    private lateinit var favoritesButton: TextView
    private var menuListener: MenuListener? = null
    /**
     * Set true by onPreviewClick even when the menu could only be marked pending; cleared by
     * resetMenuPosition.
     */
    var menuOpen = false
        private set
    private var bounceAnimator: ObjectAnimator? = null
    /**
     * True when the menu was requested while no item or a disallowed item was bound; bind opens
     * the menu once an allowed item arrives.
     */
    private var hidePending = false

    init {
        val ctx = context ?: AppContextHolder.appContext
        isFocusable = false
        isFocusableInTouchMode = false
        setBackgroundColor(0x77FFFFFF)

        imageView = StickerImageView(ctx)
        val placeholderDrawable = imageView.hierarchy
        placeholderDrawable.setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER)
        progressBar = ProgressBar(ctx)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.indeterminateDrawable = ContextCompat.getDrawable(ctx, R.drawable.progress_light)
        } else {
            progressBar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))
            progressBar.indeterminateTintMode = PorterDuff.Mode.SRC_IN
        }
        animationView = StickerAnimationView(ctx)
        val loaderLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        addView(progressBar, loaderLayoutParams)
        val stickerLayoutParams = FrameLayout.LayoutParams(StickerGridConfig.previewViewSize, StickerGridConfig.previewViewSize, Gravity.CENTER)
        addView(imageView, stickerLayoutParams)
        addView(animationView, FrameLayout.LayoutParams(StickerGridConfig.previewViewSize, StickerGridConfig.previewViewSize, Gravity.CENTER))

        menu = LayoutInflater.from(ctx).inflate(R.layout.stickers_longtap_menu, this, false) as LinearLayout
        resetMenuPosition()
        menu.findViewById<TextView>(R.id.send_button).setOnClickListener {
            item?.let {
                menuListener?.onSendClick(it.stickerId)
            }
        }
        favoritesButton = menu.findViewById<TextView>(R.id.favorites_button).apply {
            setOnClickListener {
                item?.let {
                    menuListener?.onFavoriteClick(it)
                }
            }
        }
        val menuLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        addView(menu, menuLayoutParams)

        // Backdrop taps reach the listener only while the menu is open or pending.
        setOnClickListener {
            if (menuOpen) {
                menuListener?.onPreviewClick()
            }
        }
    }

    /**
     * Despite its name, this opens the menu. For an allowed item it animates the menu up to 8 dp
     * below its laid-out position over 200 ms; otherwise it records the request in hidePending. In
     * both cases menuOpen becomes true.
     */
    fun onPreviewClick() {
        item?.let {
            if (it.allowed) {
                hidePending = false
                menu.animate().setInterpolator(interpolator)
                        .setDuration(200)
                        .translationY(Screen.dp(8).toFloat())
            } else {
                hidePending = true
            }
        } ?: run {
            hidePending = true
        }
        menuOpen = true
    }

    // Moves the menu below the bottom edge, further down when the favorites button is hidden
    private fun resetMenuPosition() {
        // On the call from init, favoritesButton has not been assigned yet, so the isInitialized
        // check guards the access.
        val favoritesHidden = ::favoritesButton.isInitialized && favoritesButton.visibility == View.GONE
        val height = (if (favoritesHidden) Screen.dp(48) else 0).toFloat()
        val menuHeight = menu.height.toFloat()
        if (menuHeight > 0) {
            // For example, a 200 px menu with the favorites button hidden and Screen.dp(48)
            // returning 144 gets translationY 344.
            menu.translationY = menuHeight + height
        } else {
            // The height is 0 before the first layout, so the offset is applied at the next
            // pre-draw, and the listener removes itself after one run.
            menu.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    menu.viewTreeObserver.removeOnPreDrawListener(this)
                    menu.translationY = menu.height.toFloat() + height
                    return true
                }
            })
        }
        menuOpen = false
    }

    fun setMenuListener(listener: MenuListener?) {
        menuListener = listener
    }

    fun bind(item: StickerItem, isFavorite: Boolean, showFavoritesButton: Boolean) {
        this.item = item
        if (item.hasAnimationUrl()) {
            val url = item.animationUrl!!
            // When the URL is the same as the current one, the loaded content stays and no spinner
            // is shown.
            if (url != currentSource) {
                currentSource = url
                showLoading()
                animationView.setOnLoadAnimationCallback(AnimationLoadCallback())
                animationView.loadAnimation(url)
            }
        } else {
            val url = item.getImageUrl(StickerGridConfig.previewImageSize)!!
            if (url != currentSource) {
                currentSource = url
                showLoading()
                // The image view is made visible again right after showLoading hid it, while on
                // the animation path the animation view stays hidden until onLoaded.
                imageView.visibility = View.VISIBLE
                imageView.setOnLoadCallback(ImageLoadCallback())
                imageView.load(currentSource)
            }
        }
        if (isFavorite) {
            favoritesButton.setText(R.string.stickers_remove_from_favorites)
        } else {
            favoritesButton.setText(R.string.stickers_add_to_favorites)
        }
        // The button is shown when either flag is true: with showFavoritesButton false and
        // isFavorite true, it stays visible with the remove text.
        favoritesButton.visibility = if (showFavoritesButton || isFavorite) View.VISIBLE else View.GONE

        // Switching to a disallowed sticker while the menu is open moves the menu off screen at
        // once. It keeps menuOpen true and marks the menu pending, so the menu returns when an
        // allowed sticker is bound.
        if (!item.allowed && menuOpen) {
            resetMenuPosition()
            menuOpen = true
            hidePending = true
        }
        // Reopens a pending menu as soon as an allowed item is bound.
        if (hidePending && item.allowed) {
            onPreviewClick()
        }
    }

    /**
     * Called from the popup's dismiss listener to move the menu off screen and clear menuOpen.
     */
    fun reset() {
        resetMenuPosition()
    }

    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        imageView.visibility = View.GONE
        animationView.visibility = View.GONE
    }

    private fun animateBounce(view: View) {
        // Cancelling first keeps a quick rebind from stacking two bounces.
        bounceAnimator?.cancel()

        imageView.scaleX = 1f
        imageView.scaleY = 1f
        // Scales from 1 to 1.08 and back to 1 on both axes over 200 ms.
        bounceAnimator = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f, 1.0f)).apply {
            duration = 200
        }
        bounceAnimator?.start()
    }

    /**
     * onPreviewClick fires on backdrop taps while menuOpen is true; the other two fire from the
     * menu buttons with the currently bound item.
     */
    interface MenuListener {
        fun onPreviewClick()
        fun onSendClick(stickerId: Int)
        fun onFavoriteClick(item: StickerItem)
    }

    private inner class ImageLoadCallback : ImageLoadListener {
        override fun onComplete() {}

        /**
         * The spinner is hidden on the first size report rather than in onComplete, which does
         * nothing.
         */
        override fun onSizeChanged(width: Int, height: Int) {
            progressBar.visibility = View.GONE
            animateBounce(imageView)
        }

    }

    private inner class AnimationLoadCallback : OnLoadAnimationCallback {
        override fun onLoaded() {
            // Reveals the animation view that showLoading hid.
            progressBar.visibility = View.GONE
            animationView.visibility = View.VISIBLE
            animateBounce(animationView)
        }
    }

}
