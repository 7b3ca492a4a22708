/*
 * Renders only the time line for a forwarded message: createView inflates a single TextView and
 * keeps it, and bind hands it to the inherited time binder.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;

public final class FwdTimeMsgPart extends EntryRenderer {
    private TextView timeView;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        timeView = (TextView) inflater.inflate(R.layout.vkim_msg_part_fwd_time, parent, false);

        return timeView;
    }

    @Override
    public final void bind(MsgPartBindArgs args) {
        // No other entry state is stored, so this part has no click handling.
        bindTimeText(args, timeView);
    }
}
