package com.vk.stories.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.vk.attachpicker.stickers.text.TextStickerStyle;
import com.vk.attachpicker.widget.BackPressEditText;

/**
 * The story text editor's field: it shows the text in the sticker's style (applyStyle), and a tap
 * outside the text (below the top margin) is reported, which closes the editor.
 */
public class CreateStoryEditText extends BackPressEditText {

    public interface OnOutsideTextAreaClickListener {
        void onOutsideTextAreaClicked();
    }

    private OnOutsideTextAreaClickListener outsideListener;
    private int topOutsideAreaMargin;

    public CreateStoryEditText(Context context) {
        super(context);
        init();
    }

    public CreateStoryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public final void setOnOutsideTextAreaClicked(OnOutsideTextAreaClickListener listener) {
        this.outsideListener = listener;
    }

    /** Taps above this margin (the editor's top buttons) are not outside taps. */
    public final void setTopOutsideAreaMargin(int margin) {
        this.topOutsideAreaMargin = margin;
    }

    /** Shows the text as the sticker will: font, colour, size, alignment and line spacing. */
    public final void applyStyle(TextStickerStyle style) {
        if (style.typeface != null) {
            setTypeface(style.typeface);
        }
        setTextColor(style.fillColor);
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, style.size);
        setLineSpacing(style.lineSpacingAdd, style.lineSpacingMultiplier > 0 ? style.lineSpacingMultiplier : 1f);
        int horizontal = style.alignment == Layout.Alignment.ALIGN_NORMAL ? Gravity.START
                : style.alignment == Layout.Alignment.ALIGN_OPPOSITE ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        setGravity(horizontal | Gravity.CENTER_VERTICAL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && outsideListener != null && event.getY() > topOutsideAreaMargin
                && getLayout() != null) {
            int line = getLayout().getLineForVertical((int) event.getY() - getTotalPaddingTop() + getScrollY());
            float x = event.getX() - getTotalPaddingLeft() + getScrollX();
            boolean onText = event.getY() >= getTotalPaddingTop() && event.getY() <= getTotalPaddingTop() + getLayout().getHeight()
                    && x >= getLayout().getLineLeft(line) && x <= getLayout().getLineRight(line);
            if (!onText) {
                outsideListener.onOutsideTextAreaClicked();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
