package sova.x.ui;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

/** The animation curves the screens share. */
public final class Interpolators {

    /** The standard curve: quick start, gentle stop (cubic bezier 0.4, 0, 0.2, 1). */
    public static final Interpolator STANDARD = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f);

    private Interpolators() {
    }
}
