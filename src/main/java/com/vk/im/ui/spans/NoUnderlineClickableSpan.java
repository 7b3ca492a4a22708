/*
 * Base for clickable text spans that leaves click handling to subclasses and draws its text
 * without an underline.
 */
package com.vk.im.ui.spans;

import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class NoUnderlineClickableSpan extends ClickableSpan {
    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // super is not called, so only the underline setting changes and ClickableSpan's link
        // color is not applied.
        ds.setUnderlineText(false);
    }
}
