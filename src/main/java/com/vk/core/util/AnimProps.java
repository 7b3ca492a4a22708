/*
 * Wraps Drawable alpha as an animatable Property, and loads drawable resources for views. tinted
 * loads the resource and may tint a mutated copy; put then places the result in an ImageView's
 * image or a TextView's left drawable. Each public setter reaches setTintedDrawable, which chains
 * these two steps.
 */
package com.vk.core.util;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Animatable properties of drawables, and helpers that put a tinted icon into an image view or at
 * the start of a text view.
 */
public final class AnimProps {

    private AnimProps() {
    }

    /**
     * Reading through DrawableCompat keeps the getter working on platforms where Drawable has no
     * getAlpha.
     */
    public static final Property<Drawable, Integer> DRAWABLE_ALPHA = new Property<Drawable, Integer>(Integer.class, "alpha") {
        @Override
        public Integer get(Drawable d) {
            return DrawableCompat.getAlpha(d);
        }

        @Override
        public void set(Drawable d, Integer value) {
            d.setAlpha(value);
        }
    };

    /**
     * The same Property object as DRAWABLE_ALPHA, under a second name.
     */
    public static final Property<Drawable, Integer> ALPHA = DRAWABLE_ALPHA;

    /** The icon tinted with the colour resource; 0 for either leaves it as it is (0 icon: none). */
    private static Drawable tinted(View view, int drawableRes, int colorRes) {
        if (drawableRes == 0) {
            return null;
        }
        Drawable d = ContextCompat.getDrawable(view.getContext(), drawableRes);
        // With colour 0 the drawable is returned untouched.
        if (d == null || colorRes == 0) {
            return d;
        }
        // mutate keeps the tint from spreading to other drawables that share this resource's
        // state; wrap lets setTint work on older platforms.
        d = DrawableCompat.wrap(d.mutate());
        DrawableCompat.setTint(d, ContextCompat.getColor(view.getContext(), colorRes));
        return d;
    }

    private static void put(View view, Drawable d) {
        // Other view types are left unchanged. For a TextView, all four compound drawables are
        // replaced, so any top, right or bottom drawable is cleared.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(d);
        } else if (view instanceof TextView) {
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
    }

    public static void setTintedDrawable(View view, int drawableRes, int colorRes) {
        put(view, tinted(view, drawableRes, colorRes));
    }

    public static void setLeftDrawable(View view, int drawableRes, int colorRes) {
        setTintedDrawable(view, drawableRes, colorRes);
    }

    public static void setLeftIcon(View view, int drawableRes, int colorRes) {
        setTintedDrawable(view, drawableRes, colorRes);
    }

    public static void setIconAndTint(View view, int drawableRes, int colorRes) {
        setTintedDrawable(view, drawableRes, colorRes);
    }

    public static void tint(View view, int drawableRes, int colorRes) {
        setTintedDrawable(view, drawableRes, colorRes);
    }

    /**
     * Colour 0 keeps the icon's own colours.
     */
    public static void setDrawable(View view, int drawableRes) {
        setTintedDrawable(view, drawableRes, 0);
    }
}
