/*
 * Renders a sticker-pack gift attachment as a small rounded image with a time label. createView
 * inflates the layout, styles the image and attaches tap and long-press handlers to the whole
 * view. bind records the message, forwarded message, attach and listener that those handlers pass
 * on, then loads the images and the time. bind relies on the views found in createView, so it must
 * follow it.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.views.FrescoImageView;

public final class GiftStickersSmallPart extends EntryRenderer {
    private FrescoImageView image;
    private TextView time;

    /**
     * Stays null until bind, so taps on a view that has not been bound yet are ignored.
     */
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachGiftStickersProduct attach;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup root) {
        Context ctx = root.getContext();

        View view = inflater.inflate(R.layout.vkim_msg_part_gift_stickers_small, root, false);

        image = (FrescoImageView) view.findViewById(R.id.image);
        time = (TextView) view.findViewById(R.id.time);

        // One pixel radius is shared by the image and its placeholder, so both show the same
        // corners.
        int cornerRadius = ctx.getResources().getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);
        image.setCornerRadius(cornerRadius);
        image.setPlaceholder(new PlaceholderDrawable(ctx, cornerRadius));

        ViewExtKt.setClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });

        // Consumes the long press, by returning true, only when a listener exists.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public final void bind(MsgPartBindArgs currentBindArgs) {
        listener = currentBindArgs.listener;
        msg = currentBindArgs.msg;
        fwdMsg = currentBindArgs.fwdMsg;
        // Requires the bind args to hold an AttachGiftStickersProduct; any other attach type makes
        // this cast throw.
        attach = (AttachGiftStickersProduct) currentBindArgs.attach;

        image.setRemoteImage(attach.getImages());
        bindTimeText(currentBindArgs, time);
    }
}
