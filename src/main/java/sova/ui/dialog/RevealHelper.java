/*
 * Clips drawing to a circle (a center and a radius) for an owning view group. clipToReveal applies
 * the clip only while clipEnabled is set. setRadius stores the radius and invalidates the owner so
 * the next draw uses it.
 */
package sova.ui.dialog;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.ViewGroup;

public final class RevealHelper implements Revealable {
    private final Rect hitRect = new Rect();
    private final ViewGroup owner;
    private Path clipPath;
    private boolean clipEnabled;
    private Center center;
    private float radius;

    public RevealHelper(ViewGroup owner) {

        this.owner = owner;
        clipPath = new Path();
    }

    // Clips the canvas to the reveal circle; returns the save count, or 0 when no clip was applied.
    public final int clipToReveal(Canvas canvas) {
        if (clipEnabled) {
            // Canvas.save returns the save count before saving, which is at least 1, so 0 can mean
            // "nothing to restore".
            int saved = canvas.save();
            // The path object is reused on every call, so it is reset to stop circles from earlier
            // frames piling up.
            clipPath.reset();
            clipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            return saved;
        }
        return 0;
    }


    public final void setRadius(float radius) {
        this.radius = radius;
        owner.getHitRect(hitRect);
        owner.invalidate(hitRect);
    }

    public final float getRadius() {
        return radius;
    }


}
