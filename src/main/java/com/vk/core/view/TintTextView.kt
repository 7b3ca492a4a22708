/*
 * A text view that tints its background and its four compound drawables with colours from the
 * TintTextView styleable. The three-argument constructor, which the other two delegate to, reads
 * the colours and then applies each non-zero one through the public setters. Each setter tints
 * through tintDrawable, which mutates the drawable first so the tint does not spread to other
 * users of the same drawable state. It then sets all four compound drawables again in left, top,
 * right, bottom order, changing only the chosen sides.
 */
package com.vk.core.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.vk.core.extensions.DrawableExtensions

class TintTextView : AppCompatTextView {
    /**
     * 0 means unset here: the constructor only applies non-zero colours, so an explicit fully
     * transparent colour, which is also 0, is never applied.
     */
    @ColorInt
    private var backgroundTint: Int = 0
    @ColorInt
    private var drawableLeftTint: Int = 0
    @ColorInt
    private var drawableTopTint: Int = 0
    @ColorInt
    private var drawableRightTint: Int = 0
    @ColorInt
    private var drawableBottomTint: Int = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val a = context.obtainStyledAttributes(attrs, com.vk.resources.R.styleable.TintTextView)
        try {
            backgroundTint = a.getColor(com.vk.resources.R.styleable.TintTextView_backgroundTint, 0)
            // This shared colour is the default for each side, so drawableTint red plus
            // drawableTopTint blue gives blue on top and red on left, right and bottom.
            val drawableTint = a.getColor(com.vk.resources.R.styleable.TintTextView_drawableTint, 0)
            drawableLeftTint = a.getColor(com.vk.resources.R.styleable.TintTextView_drawableLeftTint, drawableTint)
            drawableTopTint = a.getColor(com.vk.resources.R.styleable.TintTextView_drawableTopTint, drawableTint)
            drawableRightTint = a.getColor(com.vk.resources.R.styleable.TintTextView_drawableRightTint, drawableTint)
            drawableBottomTint = a.getColor(com.vk.resources.R.styleable.TintTextView_drawableBottomTint, drawableTint)
        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            a.recycle()
        }

        if (backgroundTint != 0) {
            setBackgroundTint(backgroundTint)
        }
        if (drawableLeftTint != 0) {
            setDrawableLeftTint(drawableLeftTint)
        }
        if (drawableTopTint != 0) {
            setDrawableTopTint(drawableTopTint)
        }
        if (drawableRightTint != 0) {
            setDrawableRightTint(drawableRightTint)
        }
        if (drawableBottomTint != 0) {
            setDrawableBottomTint(drawableBottomTint)
        }
    }

    fun setBackgroundTint(@ColorInt tint: Int) {
        // With no background set, tintDrawable returns null and the background stays null.
        setBackgroundDrawable(tintDrawable(background, tint))
    }

    fun setDrawableTint(@ColorInt tint: Int) {
        // Indices 0 to 3 of compoundDrawables are left, top, right and bottom.
        // setCompoundDrawables uses each drawable's current bounds instead of resetting them to
        // the intrinsic size.
        setCompoundDrawables(
                tintDrawable(compoundDrawables[0], tint),
                tintDrawable(compoundDrawables[1], tint),
                tintDrawable(compoundDrawables[2], tint),
                tintDrawable(compoundDrawables[3], tint)
        )
    }

    fun setDrawableLeftTint(@ColorInt tint: Int) {
        setCompoundDrawables(
                tintDrawable(compoundDrawables[0], tint),
                compoundDrawables[1],
                compoundDrawables[2],
                compoundDrawables[3]
        )
    }

    fun setDrawableTopTint(@ColorInt tint: Int) {
        setCompoundDrawables(
                compoundDrawables[0],
                tintDrawable(compoundDrawables[1], tint),
                compoundDrawables[2],
                compoundDrawables[3]
        )
    }

    fun setDrawableRightTint(@ColorInt tint: Int) {
        setCompoundDrawables(
                compoundDrawables[0],
                compoundDrawables[1],
                tintDrawable(compoundDrawables[2], tint),
                compoundDrawables[3]
        )
    }

    fun setDrawableBottomTint(@ColorInt tint: Int) {
        setCompoundDrawables(
                compoundDrawables[0],
                compoundDrawables[1],
                compoundDrawables[2],
                tintDrawable(compoundDrawables[3], tint)
        )
    }

    companion object {

        private fun tintDrawable(drawable: Drawable?, @ColorInt tint: Int): Drawable? {
            // mutate() gives this drawable its own state, so tinting leaves other drawables from
            // the same resource unchanged. Null in gives null out.
            val tinted = drawable?.mutate() ?: return null
            DrawableExtensions.applyTint(tinted, tint)
            return tinted
        }
    }
}
