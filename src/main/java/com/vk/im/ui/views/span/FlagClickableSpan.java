/*
 * A ClickableSpan carrying a plain active flag that callers read and write; the span itself never
 * reads it.
 */
package com.vk.im.ui.views.span;

import android.text.style.ClickableSpan;

public abstract class FlagClickableSpan extends ClickableSpan {
    private boolean active = false;

    public final boolean getActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
