package com.rd;

import android.support.annotation.Nullable;

import com.rd.animation.a.b;

public final class IndicatorController implements b.a_2 {

    // Animation manager, driven by the indicator data of the draw manager.
    private com.rd.animation.a_2 animationManager;

    // Draw manager. Owns the indicator data.
    private com.rd.draw.a_2 drawManager;

    // Change listener, notified after each animation value update
    private ChangeListener listener;

    /**
     * The listener may be null. In that case updates are applied without notification.
     */
    IndicatorController(@Nullable ChangeListener listener) {
        this.listener = listener;
        this.drawManager = new com.rd.draw.a_2();
        // The draw manager must exist first, because its a() result is passed in here.
        this.animationManager = new com.rd.animation.a_2(drawManager.a(), this);
    }

    public final com.rd.animation.a_2 getAnimationManager() {
        return animationManager;
    }

    public final com.rd.draw.data.a_2 getIndicatorData() {
        return drawManager.a();
    }

    public final com.rd.draw.a_2 getDrawManager() {
        return drawManager;
    }

    @Override
    public final void a(@Nullable com.rd.animation.b.a_2 value) {
        // The draw manager is updated before the listener runs, so onChanged sees the new value.
        drawManager.a(value);

        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Simple interface to propagate any position or state change of internal library indicator data.
     */
    interface ChangeListener {
        void onChanged();
    }
}
