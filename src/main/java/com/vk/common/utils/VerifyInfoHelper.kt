/*
 * Draws the badges as plain circles, a GradientDrawable in one of two base colours chosen from the
 * VerifyInfo flags. The ColorTheme can then lower the colour's alpha or replace it with white.
 * Most of the public functions are aliases that end in createIcon (12 dp, themed) or getBadge (16
 * dp, never themed). Nothing is cached: every call builds a new drawable.
 */
package com.vk.common.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.vk.dto.common.VerifyInfo

/**
 * The badges next to the names of verified pages (blue) and trending ones (orange), in the colour
 * theme of the place they are shown on.
 */
class VerifyInfoHelper {
    /**
     * How the base colour is changed for the background the badge sits on; see color below.
     */
    enum class ColorTheme {
        normal,
        light,
        ultraLight,
        white
    }

    companion object {
        /**
         * Both fields expose the same companion object to Java as static fields.
         */
        @JvmField
        val INSTANCE = Companion

        @JvmField
        val instance = Companion

        private const val VERIFIED = 0xFF5181B8.toInt()
        private const val TRENDING = 0xFFFF9E00.toInt()

        /**
         * Truncates: 12 dp at density 2.75 is 33.0, giving 33 px, and at density 1.5 it gives 18
         * px.
         */
        private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

        /**
         * light sets the alpha to 0xCC (204 of 255, about 80%) and ultraLight to 0x80 (128, about
         * half), keeping the RGB; white ignores the base colour.
         */
        private fun color(theme: ColorTheme, base: Int): Int = when (theme) {
            ColorTheme.normal -> base
            ColorTheme.light -> Color.argb(0xCC, Color.red(base), Color.green(base), Color.blue(base))
            ColorTheme.ultraLight -> Color.argb(0x80, Color.red(base), Color.green(base), Color.blue(base))
            ColorTheme.white -> Color.WHITE
        }

        private fun circle(context: Context, color: Int, sizeDp: Int): Drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            val size = dp(context, sizeDp)
            setSize(size, size)
            // Bounds are set as well as the intrinsic size, so the circle draws at that size even
            // when the caller sets no bounds.
            setBounds(0, 0, size, size)
        }

        /**
         * The trending colour is used only when the page is trending and not verified; with both
         * flags, or with neither, the verified colour is used.
         */
        @JvmStatic
        fun createIcon(verifyInfo: VerifyInfo, context: Context, theme: ColorTheme): Drawable =
                circle(context, color(theme, if (verifyInfo.isTrending() && !verifyInfo.isVerified()) TRENDING else VERIFIED), 12)

        @JvmStatic
        fun getIconDrawable(verifyInfo: VerifyInfo, context: Context, theme: ColorTheme): Drawable = createIcon(verifyInfo, context, theme)

        /**
         * getIcon and getDrawable fix the theme to normal, so the colour keeps full alpha.
         */
        @JvmStatic
        fun getIcon(verifyInfo: VerifyInfo, context: Context): Drawable = createIcon(verifyInfo, context, ColorTheme.normal)

        @JvmStatic
        fun getDrawable(verifyInfo: VerifyInfo, context: Context): Drawable = createIcon(verifyInfo, context, ColorTheme.normal)

        /** The larger badge beside a name in a header. */
        @JvmStatic
        fun getBadge(verifyInfo: VerifyInfo, context: Context): Drawable =
                circle(context, if (verifyInfo.isTrending() && !verifyInfo.isVerified()) TRENDING else VERIFIED, 16)

        @JvmStatic
        fun createBadge(verifyInfo: VerifyInfo, context: Context): Drawable = getBadge(verifyInfo, context)

        /**
         * Here the verified flag picks the colour directly, so false gives the trending colour.
         * highlighted overrides the theme with normal: verified=false, highlighted=false and
         * ultraLight give the trending colour at alpha 0x80.
         */
        @JvmStatic
        fun getVerifyBackground(verified: Boolean, highlighted: Boolean, context: Context, theme: ColorTheme): Drawable =
                circle(context, color(if (highlighted) ColorTheme.normal else theme, if (verified) VERIFIED else TRENDING), 12)
    }
}
