/*
 * Stacks several drawables as layers and forwards start, stop and isRunning to the first layer
 * only; that layer must implement Animatable or these calls throw ClassCastException, while the
 * other layers are only drawn.
 */
package com.vk.im.ui.drawables;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class AnimatableLayerDrawable extends LayerDrawable implements Animatable {

    public AnimatableLayerDrawable(Drawable[] drawables) {
        super(drawables);
    }

    public final void start() {
        ((Animatable) getDrawable(0)).start();
    }

    public final void stop() {
        ((Animatable) getDrawable(0)).stop();
    }

    public final boolean isRunning() {
        return ((Animatable) getDrawable(0)).isRunning();
    }

}
