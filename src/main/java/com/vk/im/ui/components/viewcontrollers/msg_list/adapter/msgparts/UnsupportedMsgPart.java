/*
 * Renders a fixed two-row icon layout for an attachment whose content it does not read. Taps and
 * long presses are forwarded with whatever attach was bound, and the time text is written into the
 * same view. Because attach is kept as the base Attach type, bind casts nothing and accepts any
 * kind of attachment.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView;

public final class UnsupportedMsgPart extends EntryRenderer {
    /**
     * Filled by bind; the handlers read them when tapped and do nothing while listener is null.
     */
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private Attach attach;

    private MsgPartIconTwoRowView iconView;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        parent.getContext();

        iconView = (MsgPartIconTwoRowView) inflater.inflate(R.layout.vkim_msg_part_unsupported, parent, false);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    // The long press is consumed only when a listener handled it.
                    return true;
                } else {
                    return false;
                }
            }
        });
        return iconView;
    }

    @Override
    public final void bind(MsgPartBindArgs args) {
        listener = args.listener;
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        // Kept as the base Attach type; the time text is then bound into the icon view itself.
        attach = args.attach;

        // Details
        bindTimeText(args, iconView);
    }
}
