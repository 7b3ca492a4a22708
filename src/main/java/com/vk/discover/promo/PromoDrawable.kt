/*
 * Draws the promo animation as one Drawable, showing either the carousel or the scene depending on
 * state. Callers drive it through setStage with a stage and a progress. Stage 0 scrolls the
 * carousel. Stages 1 and 2 slide two carousel items with PromoAnimator, and when progress is
 * exactly 0 they switch state and start a scene animation. Stage 3 does this only at progress 0. A
 * bounds change runs setOrientation, which rebuilds the layout and restores the placement for the
 * current state.
 */
package com.vk.discover.promo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.vk.discover.promo.drawables.PromoDrawable as PromoItemDrawable
import com.vk.discover.promo.drawables.PromoScene

class PromoDrawable(private val context: Context) : Drawable() {

  private val paint: Paint = Paint().apply {
    color = Color.TRANSPARENT
    style = Paint.Style.FILL
    isAntiAlias = true
  }

  private val scene: PromoScene
  private val carousel: CarouselController

  /**
   * stage and progress hold the values from the previous setStage call, so moves between stage 0
   * and stage 1 can be detected.
   */
  private var pageIndex = 0
  private var stage = 0
  private var progress = 0f

  private var state = PromoState.STATE_CAROUSEL

  init {
    // The callback only forwards invalidation to this drawable. Schedule and unschedule requests
    // from the scene and carousel are dropped.
    val callback = object : Callback {
      override fun invalidateDrawable(who: Drawable?) = invalidateSelf()

      override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = Unit

      override fun unscheduleDrawable(who: Drawable, what: Runnable) = Unit
    }
    scene = PromoScene(context, callback)

    // At construction the bounds are the Drawable's default empty rectangle. The layout is
    // computed again on each bounds change through setOrientation.
    carousel = CarouselController(context, PromoItemDrawable.minSize, scene.createController(), bounds)
    carousel.startAnimation(callback)
  }

  fun setStage(stage: Int, progress: Float) {
    when (stage) {
      0 -> {
        state = PromoState.STATE_CAROUSEL
        carousel.onScroll(stage, progress, bounds.width())
      }
      1 -> {
        // firstItem is passed as the reversing item, so it leaves to the left while rightItem
        // comes in from the right. At progress 0, firstItem is centred when the menu starts.
        val transition1 = carousel.rightItem
        val transition2 = carousel.firstItem
        PromoAnimator.animateTransition(
            transition2,
            transition1,
            progress,
            bounds.width(),
            carousel.centerPoint
        )
        if (progress == 0f)
          animateToMenu()
      }
      2 -> {
        // rightItem leaves to the left and leftItem comes in from the right. At progress 0,
        // rightItem sits at the centre when the ring starts.
        val transition1 = carousel.rightItem
        val transition2 = carousel.leftItem
        PromoAnimator.animateTransition(
            transition1,
            transition2,
            progress,
            bounds.width(),
            carousel.centerPoint
        )
        if (progress == 0f)
          animateToRing()
      }
      3 -> {
        if (progress == 0f)
          animateToMagnify()
      }
    }

    // These checks must run before this.stage is overwritten below, because they compare the old
    // stage with the new one.
    if (this.stage == 0 && stage == 1) {
      carousel.resetCenterState()
    }

    if (this.stage == 1 && stage == 0) {
      carousel.animateToStart(bounds)
    }

    this.stage = stage
    this.progress = progress

    invalidateSelf()
  }

  fun handleStateChange(state: Int) {
    if (state == 2) {
      scene.resetAnimations()
    }
  }

  fun setPageIndex(index: Int) {
    // Reporting the same page again does not restart the scene animations.
    if (pageIndex == index) return

    scene.resetAnimations()
    pageIndex = index

    invalidateSelf()
  }

  override fun onBoundsChange(bounds: Rect?) {
    super.onBoundsChange(bounds)

    val resources = context.resources
    setOrientation(resources.configuration.orientation)
  }

  override fun draw(canvas: Canvas) {
    // The carousel draws only in STATE_CAROUSEL. Every other state draws the scene.
    if (state == PromoState.STATE_CAROUSEL)
      carousel.draw(canvas)
    else
      scene.drawScene(canvas)
  }

  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
  }

  @Suppress("DEPRECATION")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  private fun animateToMagnify() {
    carousel.leftItem.drawable.updateState(ImageState.STATE_RUNNING)
    state = PromoState.STATE_MAGNIFY
    scene.startScaleAnimation()
  }

  /**
   * Each animateTo function marks one carousel item as running, sets the state and starts the
   * matching scene animation.
   */
  private fun animateToMenu() {
    carousel.pauseAt(bounds)
    carousel.firstItem.drawable.updateState(ImageState.STATE_RUNNING)
    state = PromoState.STATE_MENU
    scene.startBarsAnimation()
  }

  private fun animateToRing() {
    carousel.rightItem.drawable.updateState(ImageState.STATE_RUNNING)
    state = PromoState.STATE_RING
    state = PromoState.STATE_RING
    scene.startPulseAnimation()
  }

  /**
   * reset stops the scene and carousel animations first. For a non-carousel state, the visible
   * items are then stacked aside, the active item is re-centred, and its animateTo function runs
   * again to restart the scene animation.
   */
  fun setOrientation(orientation: Int) {
    reset()
    carousel.relayout(bounds, orientation)
    carousel.animateToStart(bounds)

    val point = carousel.centerPoint

    if (state != PromoState.STATE_CAROUSEL) {
      PromoAnimator.animateStack(carousel.visibleItems, bounds.width(), point)
    }

    when (state) {
      PromoState.STATE_CAROUSEL -> carousel.updateLayout(bounds, orientation)
      PromoState.STATE_RING -> {
        PromoAnimator.animateRing(carousel.rightItem, point)
        animateToRing()
      }
      PromoState.STATE_MAGNIFY -> {
        PromoAnimator.animateRing(carousel.leftItem, point)
        animateToMagnify()
      }
      PromoState.STATE_MENU -> {
        PromoAnimator.animateRing(carousel.firstItem, point)
        animateToMenu()
      }
    }
    invalidateSelf()
  }

  fun reset() {
    scene.resetAnimations()
    carousel.stopAnimation()
  }
}
