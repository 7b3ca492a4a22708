/*
 * Renders a money-transfer attach as a snippet card with a title and one button label. createView
 * inflates the card, loads the two possible button strings, and wires click and long-click
 * listeners that read the message, forwarded message, attach and listener fields. bind refreshes
 * those fields, sets the title and button text, and binds the time. Because the listeners read the
 * fields at click time, a recycled view reports the attach from its latest bind.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachMoneyTransfer;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.ResourceIds;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.views.msg.MsgPartSnippetView;

public final class MoneyTransferPart extends EntryRenderer {

    private MsgPartSnippetView snippetView;

    /**
     * Button label used when the current member's id matches in bind; aboutText is used otherwise.
     * Both strings are loaded once in createView.
     */
    @Nullable
    private String openText;

    @Nullable
    private String aboutText;

    @Nullable
    private AdapterListener listener;

    @Nullable
    private Msg msg;

    @Nullable
    private FwdMsg fwdMsg;

    @Nullable
    private AttachMoneyTransfer attach;

    @NonNull
    @Override
    public View createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        Resources resources = parent.getContext().getResources();

        snippetView = (MsgPartSnippetView) inflater.inflate(ResourceIds.LayoutIds.vkim_msg_part_money_transfer, parent, false);

        openText = resources.getString(ResourceIds.StringRes2.vkim_msg_list_money_transfer_open);
        aboutText = resources.getString(ResourceIds.StringRes2.vkim_msg_list_money_transfer_about);

        ViewExtKt.setClickListener(snippetView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAttachClick(msg, fwdMsg, attach);
            }
        });
        snippetView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Without a bound listener the long click returns false and is not consumed.
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }

                return false;
            }
        });

        return snippetView;
    }

    @Override
    public void bind(@NonNull MsgPartBindArgs args) {
        listener = args.listener;
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        attach = (AttachMoneyTransfer) args.attach;

        // args.currentMember must be non-null, because its id decides the button text below.
        int currentId = args.currentMember.getId();

        snippetView.setTitleText(attach.getTitle(), 1);
        // A match on either comparison is enough to pick openText; when neither matches, aboutText
        // is shown.
        if (currentId == attach.getAmount() || currentId == attach.getCurrency()) {
            snippetView.setButtonText(openText);
        } else {
            snippetView.setButtonText(aboutText);
        }

        bindTimeText(args, snippetView);
    }

}
