/*
 * Lays promo images out on a circle around a center point and spins them by animating one shared
 * angle, while also moving them in step with pager scrolling. Each item keeps a fixed base angle,
 * and the current rotation added to it gives its ring position through computePosition. That
 * position depends on the center and radius that positionItems sets. The state field decides who
 * owns item positions: in idle, draw recomputes them from the rotation each frame; while
 * scrolling, onScroll sets them; when hidden, nothing is drawn. Pausing saves the animator's play
 * time so that resuming continues the rotation from the same angle.
 */
package com.vk.discover.promo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Property
import android.view.animation.LinearInterpolator
import com.vk.discover.promo.drawables.PromoDrawable
import com.vk.discover.promo.drawables.PromoScene

class CarouselController(context: Context, private val itemSize: Int, imageController: PromoScene.ImageController, rect: Rect) {
    private var orientation = Configuration.ORIENTATION_PORTRAIT
    private var angle = 0f
    /**
     * One full turn takes 80 s, so the ring turns 4.5 degrees per second.
     */
    private val rotationDuration = 80000L
    private val degreesToRadians = Math.PI / 180.0
    private var radius = 0
    /**
     * One of STATE_IDLE, STATE_SCROLLING or STATE_HIDDEN; draw and onScroll both branch on it.
     */
    private var state = STATE_IDLE
    private var animator: ValueAnimator? = null
    /**
     * Play time saved by pauseAnimation and restored by resumeAnimation.
     */
    private var pausedPlayTime: Long = 0
    /**
     * Set when the animation starts and cleared by the listener on cancel or end; startAnimation
     * returns early while it is true.
     */
    private var animationRunning = false
    private val items = ArrayList<CarouselItem>()
    private val center = Point()
    /**
     * Foreground item at full size, drawn at the center only in landscape.
     */
    private val centerItem: CarouselItem

    init {
        items.clear()
        val arr = imageController.drawables
        centerItem = CarouselItem(imageController.foreground, size = PromoDrawable.maxSize, focused = true)
        orientation = context.resources.configuration.orientation
        // Runs before any position is computed because it sets center and radius. Items is still
        // empty here and the orientation already matches, so only positionItems has an effect.
        updateLayout(rect, orientation)
        if (!arr.isEmpty()) {
            // Images are spread evenly: four images give a step of 90, placing them at 0, 90, 180
            // and 270 degrees.
            val angleStep = 360.0 / arr.size.toDouble()
            var itemAngle = 0.0
            for (i in arr.indices) {
                val next = PointF()
                val position = PointF()
                computePosition(next, center, itemAngle)
                computePosition(position, center, itemAngle)
                // Only the first image starts focused, and only in portrait.
                items.add(CarouselItem(arr[i], itemAngle, next, position, itemSize, i == 0 && !isLandscape))
                itemAngle += angleStep
            }
        }
    }

    /**
     * Pauses rotation while repositioning and restarts it afterwards. An orientation change also
     * returns to idle, resets every item to carousel state around the center and deactivates the
     * center item.
     */
    fun updateLayout(rect: Rect, newOrientation: Int) {
        pauseAnimation()
        positionItems(rect)
        if (newOrientation != orientation) {
            state = STATE_IDLE
            setItemsState(ImageState.STATE_CAROUSEL)
            animateItems(null, true, 1)
            centerItem.drawable.updateState(ImageState.STATE_NOT_ACTIVE)
        }
        orientation = newOrientation
        resumeAnimation()
    }

    /**
     * Sets center and radius for the current orientation and recomputes each anchor, leaving
     * current to draw or onScroll. In portrait, an 800 px tall rect with itemSize 100 gives a
     * radius of 400 - 50 = 350.
     */
    private fun positionItems(rect: Rect) {
        if (isLandscape) {
            val y = rect.height()
            val x = PromoDimens.imageLeftSpacing + PromoDrawable.maxSize / 2
            radius = PromoDrawable.maxSize / 2 - itemSize / 2
            center.x = x
            center.y = y / 2
            if (!items.isEmpty()) {
                items[0].focused = false
            }
        } else {
            val width = rect.width()
            val y = rect.height()
            radius = y / 2 - itemSize / 2
            center.x = width / 2
            center.y = y / 2
            if (!items.isEmpty()) {
                items[0].focused = true
            }
        }
        for (item in items) {
            val angle = getItemAngle(item)
            computePosition(item.anchor, center, angle.toDouble())
        }
    }

    /**
     * Repositions items and records the orientation without pausing, resetting state or
     * re-animating items, unlike updateLayout.
     */
    fun relayout(rect: Rect, newOrientation: Int) {
        positionItems(rect)
        orientation = newOrientation
    }

    private fun setItemsState(state: ImageState) {
        for (item in items) item.drawable.updateState(state)
    }

    /**
     * Base angle plus rotation, wrapped below 360: a base of 270 plus a rotation of 120 gives 30.
     */
    private fun getItemAngle(item: CarouselItem): Double {
        return (item.angle + angle) % 360.0
    }

    /**
     * Angle is in degrees from the positive x axis; with y growing downward, 90 degrees lies below
     * the center. Center (500, 400), radius 300 and angle 90 give (500, 700).
     */
    private fun computePosition(position: PointF, point: Point, angle: Double) {
        position.x = (point.x.toDouble() + radius.toDouble() * Math.cos(degreesToRadians * angle)).toFloat()
        position.y = (point.y.toDouble() + radius.toDouble() * Math.sin(angle * degreesToRadians)).toFloat()
    }

    fun resetCenterState() {
        centerItem.drawable.updateState(ImageState.STATE_NOT_ACTIVE)
    }

    /**
     * Does nothing when already running or when there are no items. Otherwise it replaces any
     * previous animator with one that spins angle from 0 to 360 forever and invalidates the host
     * on every frame.
     */
    fun startAnimation(callback: Drawable.Callback) {
        if (animationRunning) {
            return
        }
        if (items.isEmpty()) {
            return
        }
        stopAnimation()
        val property = object : Property<CarouselController, Float>(Float::class.java, "angle") {

            override fun get(`object`: CarouselController): Float? {
                return `object`.angle
            }

            // Each animated value rotates the ring and asks the callback to redraw.
            override fun set(`object`: CarouselController, value: Float?) {
                `object`.angle = value!!
                callback.invalidateDrawable(null)
            }
        }
        setItemsState(ImageState.STATE_CAROUSEL)
        animator = ObjectAnimator.ofFloat(this, property, 0.0f, 360.0f)
        animator!!.duration = rotationDuration
        animator!!.interpolator = LinearInterpolator()
        animator!!.repeatCount = ObjectAnimator.INFINITE
        animator!!.repeatMode = ObjectAnimator.RESTART
        animator!!.addListener(object : AnimatorListenerAdapter() {
            // Cancel is treated as end, so both pause and stop clear animationRunning.
            override fun onAnimationCancel(animation: Animator) {
                onAnimationEnd(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                animationRunning = false
            }
        })
        animator!!.start()
        animationRunning = true
    }

    private fun pauseAnimation() {
        animator?.let {
            if (it.isRunning) {
                pausedPlayTime = it.currentPlayTime
                it.cancel()
                animationRunning = false
            }
        }
    }

    /**
     * Restores the saved play time right after start so rotation continues from the paused angle.
     */
    private fun resumeAnimation() {
        animator?.let {
            if (!it.isRunning) {
                it.start()
                it.currentPlayTime = pausedPlayTime
                animationRunning = true
            }
        }
    }

    fun stopAnimation() {
        animator?.let {
            it.cancel()
            animationRunning = false
        }
    }

    /**
     * Drives the carousel from pager scrolling: unfocused items slide left by pixelOffset *
     * pageOffset and fade. In portrait, the first item also grows toward the center.
     */
    fun onScroll(currentPage: Int, pageOffset: Float, pixelOffset: Int) {
        // Nothing to do when already resting on page 0 in idle or on page 1 hidden.
        if (currentPage == 0 && pageOffset == 0f && state == STATE_IDLE) {
            return
        }
        if (currentPage == 1 && pageOffset == 0f && state == STATE_HIDDEN) {
            return
        }
        // Rightmost anchor x, or 0 when no item lies to the right of the origin
        var maxRight = 0f
        items.asSequence().filter { it.anchor.x > maxRight }.forEach { maxRight = it.anchor.x }
        // Alpha falls from 255 as the slide covers the rightmost extent. With pixelOffset 200,
        // pageOffset 0.5, maxRight 700 and minSize 100, the value is 1 - 200/750*0.5 ≈ 0.867,
        // which gives 221.
        val alpha = Math.round((1f - (pixelOffset.toFloat() / (maxRight + PromoDrawable.minSize / 2) * pageOffset).coerceAtMost(1f)) * 100f / 100f * 255f)
        val translation = pixelOffset.toFloat() * pageOffset
        for (item in items) {
            if (!item.focused) {
                item.current.x = item.anchor.x - translation
                item.drawable.setIconAlpha(alpha)
                item.drawable.placeAt(item.current, item.size)
            }
        }
        if (!isLandscape) {
            // Size and position move linearly from the ring to the center; itemSize 100 and
            // maxSize 300 at pageOffset 0.5 give size 200.
            val size = itemSize + (PromoDrawable.maxSize - itemSize) * pageOffset
            val item = firstItem
            val position = PointF()
            val angle = getItemAngle(item)
            computePosition(position, center, angle.toDouble())
            item.current.x = position.x + (center.x - position.x) * pageOffset
            item.current.y = position.y + (center.y - position.y) * pageOffset
            item.size = size.toInt()
            if (currentPage == 0 && pageOffset == 0f) {
                item.drawable.updateState(ImageState.STATE_CAROUSEL)
            } else if (currentPage == 1) {
                item.drawable.updateState(ImageState.STATE_RUNNING)
            } else if (pageOffset > 0.0f) {
                item.drawable.updateState(ImageState.STATE_ANIMATING)
            }
        } else {
            PromoAnimator.animateItem(pageOffset, centerItem, pixelOffset, centerPoint, false)
        }
        // Resting on page 0 returns to idle and resumes rotation; page 1 hides the carousel;
        // mid-scroll pauses rotation so positions follow the pager.
        if (currentPage == 0 && pageOffset == 0f) {
            state = STATE_IDLE
            resumeAnimation()
        } else if (currentPage == 1) {
            state = STATE_HIDDEN
        } else if (pageOffset > 0.0f) {
            state = STATE_SCROLLING
            pauseAnimation()
        }
    }

    fun animateToStart(rect: Rect) {
        // The center is shifted one rect width left, so a 1080 x 1920 rect at the origin gives
        // (-540, 960). Action 2 turns animation off, so focused items keep their place.
        val point = Point(rect.centerX() - rect.width(), rect.centerY())
        animateItems(point, false, 2)
    }

    fun pauseAt(rect: Rect) {
        state = STATE_HIDDEN
        animateToStart(rect)
    }

    val centerPoint: PointF
        get() = PointF(center.x.toFloat(), center.y.toFloat())

    /**
     * Draws in reverse order so items[0] ends on top; in idle, each item's current and anchor
     * positions follow the rotation.
     */
    fun draw(canvas: Canvas) {
        if (state == STATE_HIDDEN) {
            return
        }
        for (i in items.indices.reversed()) {
            val item = items[i]
            if (state == STATE_IDLE) {
                val angle = getItemAngle(item)
                computePosition(item.current, center, angle)
                computePosition(item.anchor, center, angle)
            }
            item.drawable.placeAt(item.current, item.size)
            item.drawable.draw(canvas)
        }
        if (isLandscape) {
            centerItem.drawable.draw(canvas)
        }
    }

    val firstItem: CarouselItem
        get() = items[0]
    val leftItem: CarouselItem
        get() = items[2]
    val rightItem: CarouselItem
        get() = items[1]
    /**
     * Needs at least three items, since leftItem reads items[2].
     */
    val visibleItems: ArrayList<CarouselItem>
        get() = arrayListOf(firstItem, leftItem, rightItem)

    /**
     * Action is a bit mask: bit 1 centers items on center and ignores destination, and bit 2
     * forces animate off. Without animation, only unfocused items are reset to carousel state,
     * itemSize and a ring position around point, which must be non-null when bit 1 is clear.
     */
    private fun animateItems(destination: Point?, isAnimate: Boolean, action: Int) {
        var point = destination
        var animate = isAnimate
        if (action and 1 != 0) {
            point = center
        }
        if (action and 2 != 0) {
            animate = false
        }
        for (item in items) {
            if (animate || !item.focused) {
                item.drawable.resetAlpha()
                item.drawable.updateState(ImageState.STATE_CAROUSEL)
                item.size = itemSize
                val angle = getItemAngle(item)
                computePosition(item.current, point!!, angle)
            }
        }
    }

    private val isLandscape: Boolean
        get() = orientation == Configuration.ORIENTATION_LANDSCAPE

    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_SCROLLING = 1
        private const val STATE_HIDDEN = 2
    }
}
