/*
 * Builds the grid's section title row in code. It is a text view forced to a fixed height and
 * styled as small grey capitals placed at its bottom-left corner. The font is the given typeface,
 * or the default bold font when that is null. bindTitle only swaps the text when the holder is
 * reused.
 */
package com.vk.emoji;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.widget.TextView;

import com.vk.extensions.DensityUtils;

final class EmojiHeaderHolder extends EmojiBaseHolder {
    private TextView textView;

    public EmojiHeaderHolder(final Context context, Typeface typeface) {
        super(new AppCompatTextView(context) {
            @Override
            protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Width is measured as the parent asks, but height is forced to exactly the
                // header-height dimension.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        (int) context.getResources().getDimension(
                                EmojiResIds.dimens.emoji_keyboard_header_height),
                        MeasureSpec.EXACTLY
                ));
            }
        });

        textView = (TextView) itemView;
        // setLetterSpacing exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setLetterSpacing(0.05f);
        }
        // Converts 12dp left padding and 5dp bottom padding to pixels for the screen density.
        textView.setPadding(DensityUtils.INSTANCE.dpToPx(context.getResources(), 12), 0, 0,
                DensityUtils.INSTANCE.dpToPx(context.getResources(), 5));
        textView.setTextSize(12);
        textView.setAllCaps(true);
        textView.setTextColor(0xFF909499);
        textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        if (typeface != null) {
            textView.setTypeface(typeface);
        } else {
            textView.setTypeface(null, Typeface.BOLD);
        }
    }

    public final void bindTitle(String title) {
        textView.setText(title);
    }
}
