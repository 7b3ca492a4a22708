/*
 * Fills its whole canvas with one color, picked from a request by setRequest or set through
 * setCurrentColor. setRequest invalidates only when the color changes; setCurrentColor always
 * invalidates.
 */
package sova.x.ui.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;

import com.vk.dto.games.GameRequest;

public class RequestBgDrawable extends Drawable {
    public GameRequest request;
    private boolean highlightDisabled = false;
    private int currentColor = 0xffffffff;

    public RequestBgDrawable() {}

    public final void setRequest(GameRequest _request) {
        request = _request;
        // Highlight needs highlighting enabled and an unviewed, active request of type 2; the
        // argument must not be null, since its fields are read.
        boolean highlighted = !highlightDisabled && !request.viewed && request.active && request.type == 2;
        int newColor = highlighted ? 0xffebeef2 : 0xffffffff;
        if (newColor != currentColor) {
            currentColor = newColor;
            invalidateSelf();
        }
    }

    /**
     * Affects only later setRequest calls; the current color stays until then.
     */
    public final void disableHighlight() {
        highlightDisabled = true;
    }

    @Keep
    public int getCurrentColor() {
        return currentColor;
    }

    @Keep
    public void setCurrentColor(int color) {
        currentColor = color;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(currentColor);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }
}
