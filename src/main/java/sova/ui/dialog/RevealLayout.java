/*
 * A LinearLayout whose children are drawn clipped to a reveal circle held by a RevealHelper. The
 * radius accessors forward to that helper.
 */
package sova.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

public final class RevealLayout extends LinearLayout  implements Revealable {

    private final RevealHelper revealHelper;


    public RevealLayout(Context context) {
        super(context);
        revealHelper = new RevealHelper(this);
    }


    public final void setRevealRadius(float radius) {
        revealHelper.setRadius(radius);
    }


    public final float getRevealRadius() {
        return revealHelper.getRadius();
    }

    @Override
    protected final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // A nonzero count means the canvas was saved and clipped. It is restored after the child
        // so the clip does not leak to later drawing. With 0 the child draws unclipped.
        int savedCount = revealHelper.clipToReveal(canvas);
        if (savedCount != 0) {
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(savedCount);
            return result;
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }
}
