/*
 * Shows a sticker's Lottie animation, loaded from a url, and plays, resumes or cancels it. The url
 * is stored before the load starts and checked again when the result arrives, so only the newest
 * request is applied. If loading fails and the stock item id is positive, the stock item is
 * fetched and loadAnimation runs again with its animation url. The playRequested flag and the
 * attach state decide whether playback restarts or resumes.
 */
package com.vk.stickers.views.animation

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView
import com.vk.analytics.eventtracking.VkTracker
import com.vk.dto.stickers.StickerStockItem
import com.vk.stickers.StickerCache
import sova.api.store.StickerStockItemRequest
import sova.app.utils.L

class StickerAnimationView : LottieAnimationView {

    constructor(context: Context?) : this(context, null)
    private constructor(context: Context?, attrs: AttributeSet?) : this(context, null, 0)
    private constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, 0)

    private var url: String? = null
    private var loadCallback: OnLoadAnimationCallback? = null

    private var playRequested: Boolean = false
    private var resumeOnAttach = false

    private var attached = false

    @JvmOverloads
    fun loadAnimation(url: String, animate: Boolean = true, stockItemId: Int = -1) {
        // Same url as before, so playback is only adjusted and the callback fired, with no new
        // load.
        if (url == this.url) {
            when {
                animate && !isAnimating -> {
                    if (playRequested) {
                        // playRequested is set by the playAnimation override, so an earlier start
                        // continues from its current frame.
                        resumeAnimation()
                    } else {
                        playAnimation()
                    }
                }
                !animate -> cancelAnimation()
            }
            loadCallback?.onLoaded()
            return
        }

        if (this.url != null && !animate)
            cancelAnimation()

        // Cleared so the first start for the new url goes through playAnimation.
        playRequested = false
        this.url = url
        AnimationLoader
                .load(url, context.resources)
                .subscribe({
                    // A newer call has replaced the url, so this late result is dropped.
                    if (url != this.url)
                        return@subscribe
                    loadCallback?.onLoaded()

                    useHardwareAcceleration(true)
                    setComposition(it)

                    if (animate)
                        playAnimation()
                }, {
                    if (url == this.url) {
                        // Cleared so a later call with this url loads again instead of taking the
                        // same-url path.
                        this.url = null
                        // on failure, try to fetch the stock item to obtain a fresh animation url
                        if (stockItemId > 0)
                            loadStickerAnimation(stockItemId, animate)
                    }

                    VkTracker.logException(it)
                })
    }

    override fun playAnimation() {
        playRequested = true
        super.playAnimation()
    }

    fun setOnLoadAnimationCallback(callback: OnLoadAnimationCallback?) {
        this.loadCallback = callback
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Set on detach only if the animation was running, so it restarts once after reattach.
        if (resumeOnAttach) {
            playAnimation()
            resumeOnAttach = false
        }

        attached = true
    }

    override fun onDetachedFromWindow() {
        if (isAnimating) {
            resumeOnAttach = true
        }
        attached = false

        super.onDetachedFromWindow()
    }

    private fun loadStickerAnimation(stockItemId: Int, animate: Boolean) {
        StickerStockItemRequest(stockItemId)
                .toObservable()
                .subscribe({
                    if (it !is StickerStockItem) {
                        return@subscribe
                    }

                    val url = it.getAnimationUrl(stockItemId)
                    // Cleared so loadAnimation reloads even when the fetched url equals the one
                    // that failed.
                    this.url = null
                    if (url != null)
                        loadAnimation(url, animate)

                    StickerCache.getInstance().addStockItem(it)
                }, {
                    L.e("error: ", it)
                })
    }
}
