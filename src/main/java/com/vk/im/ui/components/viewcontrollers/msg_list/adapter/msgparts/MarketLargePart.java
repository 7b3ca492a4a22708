/*
 * Renders a market attach as a large snippet card in a message list. createView inflates the card,
 * caches the emoji manager and the fallback description string, and installs the click and
 * long-click listeners once. bind then stores the message, forwarded message, attach and listener
 * in fields and fills in the images, title, price and time. The listeners read those fields when
 * they fire, so a reused view reports whatever was bound last. createView must run before bind,
 * because bind uses the view and the emoji manager that createView creates.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.extensions.ViewExtKt;
import com.vk.emoji.EmojiManager;
import com.vk.im.engine.models.attaches.AttachMarket;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.ResourceIds;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.views.msg.MsgPartSnippetView;

public final class MarketLargePart extends EntryRenderer {

    /**
     * Set in createView; bind uses it to replace emoji in a non-empty title.
     */
    private EmojiManager emojiProcessor;
    private MsgPartSnippetView snippetView;

    @Nullable
    private String marketDesc;

    @Nullable
    private AdapterListener listener;

    @Nullable
    private Msg msg;

    @Nullable
    private FwdMsg fwdMsg;

    @Nullable
    private AttachMarket attach;

    @NonNull
    @Override
    public View createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        Context context = parent.getContext();
        Resources resources = context.getResources();

        snippetView = (MsgPartSnippetView) inflater.inflate(ResourceIds.LayoutIds.vkim_msg_part_market_large, parent, false);
        emojiProcessor = EmojiManager.getInstance(context);

        marketDesc = resources.getString(ResourceIds.StringRes2.vkim_msg_list_market_desc);

        ViewExtKt.setClickListener(snippetView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAttachClick(msg, fwdMsg, attach);
            }
        });
        snippetView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Before any bind, or when the bind args carry no listener, the long click returns
                // false and is not consumed.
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
        // args.attach must be an AttachMarket or this cast throws; a null attach passes the cast
        // but fails on the next line.
        attach = (AttachMarket) args.attach;

        snippetView.setImages(null, attach.getImages());

        // An empty or null title falls back to the generic market description from resources;
        // otherwise the title goes through emoji replacement.
        CharSequence title = TextUtils.isEmpty(attach.getTitle()) ? marketDesc : emojiProcessor.replaceEmoji((CharSequence) attach.getTitle());
        snippetView.setTitleText(title, 1);
        snippetView.setPriceText(attach.getPriceText());

        bindTimeText(args, snippetView);
    }

}
