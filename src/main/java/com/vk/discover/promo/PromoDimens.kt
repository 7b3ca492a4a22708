package com.vk.discover.promo

import android.content.res.Configuration
import com.vk.discover.promo.drawables.PromoDrawable as PromoItemDrawable
import me.brasavel.appkit.utils.Dimens

class PromoDimens {

  companion object {

    /** Отступ изображения от левого края. */
    val imageLeftSpacing by lazy { Dimens.dp(40f) }

    /** Отступ между изображением и текстовым блоком */
    val imageTextSpacing by lazy { Dimens.dp(32f) }

    /** Минимальный горизонтальный отступ */
    val minPadding by lazy { Dimens.dp(16f) }

    private val containerWithPaddingMinWidth by lazy { Dimens.dp(280f) }

    /**
     * Both values are lazy, so reading collapsedNormalSidePadding, which is declared below, only
     * happens at call time.
     */
    fun getSidePadding(screenWidth: Int) = if (screenWidth >= containerWithPaddingMinWidth) {
      collapsedNormalSidePadding
    } else {
      minPadding
    }

    val collapsedNormalSidePadding by lazy { Dimens.dp(24f) }


    /** Минимальный отступ между левым краем изображения и текстовым блоком. */
    val minImageTextSpacing by lazy { Dimens.dp(30f) }

    /** Минимальное расстояние между кнопкой и индикатором страниц. */
    private val minButtonPageIndicatorSpace by lazy { Dimens.dp(30f) }

    /** Минимальная высота блока с текстом */
    private val minBlockTextsContainerHeight by lazy { Dimens.dp(164f) }

    /** Высота индикатора страниц */
    val pageIndicatorHeight by lazy { Dimens.dp(56f) }

    /** Минимальная ширина для раскладки с ориентацией [Configuration.ORIENTATION_PORTRAIT].  */
    private val minWidthPortrait by lazy { PromoItemDrawable.minSize + minPadding * 2f }

    /** Минимальная высота для раскладки с ориентацией [Configuration.ORIENTATION_PORTRAIT].  */
    private val minHeightPortrait by lazy {
      (minPadding + PromoItemDrawable.minSize + minImageTextSpacing + minBlockTextsContainerHeight +
          minButtonPageIndicatorSpace).toFloat() + pageIndicatorHeight
    }

    /** Минимальная ширина для раскладки с ориентацией [Configuration.ORIENTATION_LANDSCAPE].  */
    private val minWidthLandscape by lazy {
      PromoItemDrawable.minSize + imageTextSpacing + Dimens.dp(200f) + minPadding * 2f
    }

    /** Минимальная высота для раскладки с ориентацией [Configuration.ORIENTATION_LANDSCAPE].  */
    private val minHeightLandscape by lazy { (minPadding + PromoItemDrawable.minSize).toFloat() + pageIndicatorHeight }

    fun getMinWidth(orientation: Int): Float {
      return if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        minHeightLandscape
      else minHeightPortrait
    }

    fun getMinHeight(orientation: Int): Float {
      return if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        minWidthLandscape
      else minWidthPortrait
    }

    /**
     * Определяет ширину контейнера с изображением
     */
    fun getCardWidth(screenWidth: Int): Int {
      // Half the screen minus one item size. For example, screenWidth 1000 with item size 300
      // gives 200. Values at or below minPadding are raised to minPadding.
      var result = screenWidth / 2 - PromoItemDrawable.minSize
      if (result <= minPadding) {
        result = minPadding
      }
      val remainingWidth = getRemainingWidth(screenWidth, result)
      // Falling back to minPadding lets getItemWidth detect this case by equality.
      if (remainingWidth < minBlockTextsContainerHeight)
        result = minPadding
      return result
    }

    private fun getRemainingWidth(screenWidth: Int, cardWidth: Int): Int {
      // The card container is cardWidth plus one item size. The result can be negative when the
      // screen is too narrow.
      val cardContainerWidth = cardWidth + PromoItemDrawable.minSize

      val widthNeededForSpacing = minImageTextSpacing +
          pageIndicatorHeight +
          minButtonPageIndicatorSpace
      return screenWidth - (cardContainerWidth + widthNeededForSpacing)
    }

    /** Вычисляет ширину контейнера с текстом */
    fun getItemWidth(screenWidth: Int): Int {
      val cardWidth = getCardWidth(screenWidth)
      // Equality with minPadding holds after either clamp in getCardWidth. The text block then
      // gets the fixed minBlockTextsContainerHeight.
      return if (cardWidth == minPadding) {
        minBlockTextsContainerHeight
      } else getRemainingWidth(screenWidth, cardWidth)
    }

  }

}
