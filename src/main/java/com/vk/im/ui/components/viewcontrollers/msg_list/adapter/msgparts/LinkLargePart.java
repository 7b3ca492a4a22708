/*
 * Renders a link attachment as a large snippet with an image, title, optional button, caption and
 * time. createView inflates the snippet view, loads the fallback title and a rounded placeholder,
 * and attaches tap and long-press handlers that report the bound attach. bind stores the message,
 * forwarded message, attach and listener for those handlers, then fills in each field of the
 * snippet. The snippet view is both what createView returns and the target bind passes for the
 * time text.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.extensions.ViewExtKt;
import com.vk.core.util.Screen;
import com.vk.emoji.EmojiManager;
import com.vk.im.engine.models.attaches.AttachLink;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.drawables.RoundedCornerDrawable;
import com.vk.im.ui.formatters.UrlPathParser;
import com.vk.im.ui.views.msg.MsgPartSnippetView;

/**
 * Отображение прикрепленных ссылок в диалогах
 */
public final class LinkLargePart extends EntryRenderer {
    private MsgPartSnippetView snippetView;
    /**
     * Shown as the title when the link has no title of its own.
     */
    private String defaultTitle;

    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachLink attach;
    private EmojiManager emojiHelper;
    /**
     * Reused across binds instead of allocating a new builder each time; bind clears it before
     * use.
     */
    private StringBuilder captionBuilder = new StringBuilder();

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup root) {
        Context ctx = root.getContext();
        Resources res = ctx.getResources();

        snippetView = (MsgPartSnippetView) inflater.inflate(R.layout.vkim_msg_part_link_large, root, false);
        emojiHelper = EmojiManager.getInstance(ctx);

        defaultTitle = res.getString(R.string.vkim_msg_link_single);

        // The placeholder is a flat color drawable that uses the small corner radius.
        int placeholderColor = res.getColor(R.color.vkim_msg_part_placeholder);
        int cornerRadius = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);
        snippetView.setImagePlaceholder(new RoundedCornerDrawable(placeholderColor, cornerRadius));

        ViewExtKt.setClickListener(snippetView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        snippetView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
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
    public final void bind(MsgPartBindArgs currentBindArgs) {
        listener = currentBindArgs.listener;
        msg = currentBindArgs.msg;
        fwdMsg = currentBindArgs.fwdMsg;
        attach = (AttachLink) currentBindArgs.attach;

        snippetView.setImages(null, attach.getImageList());

        // Links with an AMP object get an overlay icon with Screen.dp(22) padding. Others have the
        // overlay cleared, so a recycled view does not keep an old icon.
        if (attach.getAmp() != null) {
            Resources res = snippetView.getResources();
            snippetView.setImageOverlay(res.getDrawable(R.drawable.ic_longreads_amp_36));
            snippetView.setImageOverlayPadding(Screen.dp(22));
        } else {
            snippetView.setImageOverlay(null);
        }

        // A null or empty title falls back to defaultTitle; otherwise replaceEmoji is run on the
        // link title.
        CharSequence title = TextUtils.isEmpty(attach.getTitle()) ? defaultTitle : emojiHelper.replaceEmoji((CharSequence) attach.getTitle());
        String buttonText = attach.getButtonText();
        // Button text "Open" limits the title to 1 line, while empty or null button text allows 2.
        int titleMaxLines = TextUtils.isEmpty(buttonText) ? 2 : 1;
        snippetView.setTitleText(title, titleMaxLines);
        snippetView.setButtonText(buttonText);
        // Clears what the previous bind left in the reused builder before the caption is rebuilt.
        captionBuilder.setLength(0);
        // When the link has no caption, the caption becomes the path that UrlPathParser extracts
        // from the URL into the builder.
        if (TextUtils.isEmpty(attach.getCaption())) {
            UrlPathParser.extractPath(attach.getUrl(), captionBuilder);
            snippetView.setCaptionText(captionBuilder);
        } else {
            snippetView.setCaptionText(attach.getCaption());
        }

        bindTimeText(currentBindArgs, snippetView);
    }
}
