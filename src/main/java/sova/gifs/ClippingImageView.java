/*
 * Draws its image only inside a rectangle inset from each edge by four clip distances. Each setter
 * stores its distance and calls invalidate, so the next onDraw uses the new clip. The vertical and
 * horizontal setters give one value to both opposite edges. Their getters read back only the top
 * or the right value.
 */
package sova.gifs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import sova.ui.widget.RatioImageView;

public class ClippingImageView extends RatioImageView {
    /**
     * Pixel distances trimmed inward from each side; zero leaves that side uncut. If left plus
     * right reaches the width, the clip rectangle is empty and nothing is drawn.
     */
    private int clipTop, clipLeft, clipBottom, clipRight;

    public ClippingImageView(Context context) {
        super(context);
    }

    public ClippingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClippingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClippingImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public int getClipTop() {
        return clipTop;
    }

    @Keep
    public void setClipTop(int clipTop) {
        this.clipTop = clipTop;
        invalidate();
    }

    public int getClipLeft() {
        return clipLeft;
    }

    @Keep
    public void setClipLeft(int clipLeft) {
        this.clipLeft = clipLeft;
        invalidate();
    }

    public int getClipBottom() {
        return clipBottom;
    }

    @Keep
    public void setClipBottom(int clipBottom) {
        this.clipBottom = clipBottom;
        invalidate();
    }

    public int getClipRight() {
        return clipRight;
    }

    @Keep
    public void setClipRight(int clipRight) {
        this.clipRight = clipRight;
        invalidate();
    }

    @Keep
    public void setClipVertical(int clip){
        clipTop=clipBottom=clip;
        invalidate();
    }

    public int getClipVertical(){
        return clipTop;
    }

    @Keep
    public void setClipHorizontal(int clip){
        clipLeft=clipRight=clip;
        invalidate();
    }

    public int getClipHorizontal(){
        return clipRight;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // drawing a recycled bitmap would crash
        if(getDrawable() instanceof BitmapDrawable){
            if(((BitmapDrawable) getDrawable()).getBitmap()!=null && ((BitmapDrawable) getDrawable()).getBitmap().isRecycled()){
                return;
            }
        }
        // Restoring to the saved count keeps this clip from affecting later drawing on the same
        // canvas. With width 400, clipLeft 50 and clipRight 30, only x from 50 to 370 shows.
        int restore=canvas.save();
        canvas.clipRect(clipLeft, clipTop, getWidth()-clipRight, getHeight()-clipBottom);
        super.onDraw(canvas);
        canvas.restoreToCount(restore);
    }
}
