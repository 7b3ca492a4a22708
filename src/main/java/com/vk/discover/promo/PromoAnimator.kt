/*
 * Places carousel items for each promo phase. Every function sets the item's drawable state,
 * resets its alpha, sets its size and centre, then calls placeAt last so the drawable gets the new
 * values. animateTransition slides two items across the screen, animateStack puts items aside at
 * minimum size, and animateRing centres one item at full size.
 */
package com.vk.discover.promo

import android.graphics.PointF
import com.vk.discover.promo.drawables.PromoDrawable as PromoItemDrawable
import java.util.ArrayList

class PromoAnimator {

  companion object {

    fun animateTransition(transition1: CarouselItem, transition2: CarouselItem, progress: Float,
        screenWidth: Int, centerPoint: PointF) {
      // With center x 500, width 1000 and progress 0.25, the first item moves to 250 and the
      // second to 1250. At progress 1 they sit at -500 and 500.
      animateItem(progress, transition1, screenWidth, centerPoint, true)
      animateItem(progress, transition2, screenWidth, centerPoint, false)
    }

    fun animateItem(progress: Float, transition1: CarouselItem, screenWidth: Int,
        centerPoint: PointF, reverse: Boolean) {
      transition1.drawable.updateState(ImageState.STATE_ANIMATING)
      transition1.drawable.resetAlpha()
      transition1.size = PromoItemDrawable.maxSize
      transition1.current.y = centerPoint.y

      // With reverse, the item starts at the centre and moves left as progress grows. Without it,
      // the item starts one screen width to the right and arrives at the centre at progress 1.
      if (reverse) {
        transition1.current.x = centerPoint.x - screenWidth * progress
      } else {
        transition1.current.x = centerPoint.x + screenWidth * (1 - progress)
      }
      transition1.drawable.placeAt(transition1.current, transition1.size)
    }

    fun animateStack(items: ArrayList<CarouselItem>, screenWidth: Int, centerPoint: PointF) {
      items.forEach { item ->
        item.drawable.updateState(ImageState.STATE_NOT_ACTIVE)
        item.drawable.resetAlpha()
        item.size = PromoItemDrawable.minSize
        item.current.y = centerPoint.y
        // Every stacked item gets the same point, one screen width to the right of the centre.
        item.current.x = centerPoint.x + screenWidth
        item.drawable.placeAt(item.current, item.size)
      }
    }

    fun animateRing(item: CarouselItem, centerPoint: PointF) {
      item.drawable.updateState(ImageState.STATE_RUNNING)
      item.drawable.resetAlpha()
      item.size = PromoItemDrawable.maxSize
      item.current.y = centerPoint.y
      item.current.x = centerPoint.x
      item.drawable.placeAt(item.current, item.size)
    }

  }

}
