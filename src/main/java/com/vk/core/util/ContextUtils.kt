/*
 * Static helpers around Android Context: toasts posted through MainThread2, resource lookups, a
 * permission check, walking ContextWrapper chains to an Activity, and tinted drawables or image
 * spans. showShortToastRes calls showToastRes, which calls showToast, and each of them silently
 * drops null input.
 */
package com.vk.core.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.Spannable
import android.text.style.ImageSpan
import android.widget.Toast

object ContextUtils {

    @JvmStatic
    fun showToast(context: Context?, text: CharSequence?, duration: Int) {
        // Null or empty text, or a null context, shows nothing; because the toast is posted,
        // callers on any thread can show one.
        if (text == null || text.isEmpty() || context == null) return
        MainThread2.postDelayed2(Runnable { Toast.makeText(context, text, duration).show() })
    }

    @JvmStatic
    fun showToastRes(context: Context?, str: Int, duration: Int = 0): Unit? {
        // Returns null for a null context and Unit otherwise; the default duration 0 equals
        // Toast.LENGTH_SHORT.
        context ?: return null
        showToast(context, context.getString(str), duration)
        return Unit
    }

    @JvmStatic
    fun showShortToastRes(context: Context?, str: Int) = showToastRes(context, str, Toast.LENGTH_SHORT)

    /**
     * p1 serves as both the plural count and the format argument, so p1 = 3 gives the form for 3
     * with 3 filled in.
     */
    @JvmStatic
    fun getQuantityString3(context: Context, value: Int, p1: Int): String = context.resources.getQuantityString(value, p1, p1)

    @JvmStatic
    fun getDimensionPixelSize2(context: Context, @DimenRes value: Int): Int = context.resources.getDimensionPixelSize(value)

    @JvmStatic
    fun hasPermission(context: Context?, permission: String?): Boolean {
        if (context == null) return false
        // Any RuntimeException from the check counts as not granted.
        return try {
            context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } catch (e: RuntimeException) {
            false
        }
    }

    @JvmStatic
    fun findActivity(context: Context): Activity? {
        var ctx = context
        // Unwraps base contexts until an Activity appears; a chain that ends in a non-wrapper
        // yields null.
        while (ctx !is Activity && ctx is ContextWrapper) {
            ctx = ctx.baseContext
        }

        return ctx as? Activity
    }

    @JvmStatic
    fun findActivityOrNull(context: Context): Activity? {
        var ctx = context
        while (ctx !is Activity && ctx is ContextWrapper) {
            ctx = ctx.baseContext
        }

        return ctx as? Activity
    }

    @JvmStatic
    fun getTintedDrawable(context: Context, @DrawableRes res: Int, @ColorRes color: Int): Drawable {
        val drawable = ContextCompat.getDrawable(context, res)!!
        // Mutating first keeps the tint from reaching other users of the same drawable state.
        val compatDrawable = DrawableCompat.wrap(drawable).mutate()
        DrawableCompat.setTint(compatDrawable, ContextCompat.getColor(context, color))

        return compatDrawable
    }

    @JvmStatic
    fun getDrawableSpan(context: Context, @DrawableRes drawableRes: Int): Spannable {
        val drawable: Drawable = ContextCompat.getDrawable(context, drawableRes)!!

        drawable.setBounds(
            0,
            0,
            drawable.intrinsicWidth,
            drawable.intrinsicHeight
        )

        // The single placeholder character is drawn as the image, whose bounds were set to its
        // intrinsic size above.
        val toSpannable = Spannable.Factory.getInstance().newSpannable("F")
        toSpannable.setSpan(ImageSpan(drawable, 0), 0, 1, 0)

        return toSpannable
    }
}

/** The size in pixels of a dimension resource. */
fun Context.getDimensionPixelSize(@DimenRes value: Int): Int = resources.getDimensionPixelSize(value)
