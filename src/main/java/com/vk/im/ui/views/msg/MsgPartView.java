package com.vk.im.ui.views.msg;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * A view of a message part that shows the message time.
 */
public interface MsgPartView {
    Context getContext();

    void setTimeText(@Nullable CharSequence time);
}
