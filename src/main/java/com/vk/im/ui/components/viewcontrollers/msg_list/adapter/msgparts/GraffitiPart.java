/*
 * Renders a graffiti attachment as a rounded image with an upload progress indicator and a time
 * label. createView inflates the layout and builds the placeholder, both corner radii and the
 * selection color filter once. It also attaches handlers: taps and long presses on the whole view
 * report the attach, and a tap on the progress indicator reports an upload-progress click. bind
 * stores the fields those handlers read, loads the images, picks the radius, applies highlighting
 * and shows progress only while the attach still needs uploading. Later progress events come
 * through onCounterChanged and hideProgress, which act only when the id matches the bound attach.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.attaches.AttachGraffiti;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.views.FrescoImageView;
import com.vk.im.ui.views.SelectionColorFilter;
import com.vk.im.ui.views.msg.upload.UploadProgressView;

/**
 * Вью, которая показывает граффити.
 */
public final class GraffitiPart extends EntryRenderer {
    private FrescoImageView image;
    private UploadProgressView progress;
    private TextView time;

    /**
     * Both radii are read once in createView; bind picks one per item from useSmallCornerRadius.
     */
    private int cornerRadiusSmall;
    private int cornerRadiusBig;
    /**
     * Kept as a field so that bind can reset its radius to match the image on every rebind.
     */
    private PlaceholderDrawable placeholder;
    /**
     * Applied to the image while the item is highlighted and removed otherwise.
     */
    private ColorFilter bgColorFilter;

    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachGraffiti attach;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup root) {
        Context ctx = root.getContext();
        Resources res = ctx.getResources();

        View view = inflater.inflate(R.layout.vkim_msg_part_graffiti, root, false);

        image = (FrescoImageView) view.findViewById(R.id.image);
        progress = (UploadProgressView) view.findViewById(R.id.upload);
        time = (TextView) view.findViewById(R.id.time);

        placeholder = new PlaceholderDrawable(ctx);
        cornerRadiusSmall = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);
        cornerRadiusBig = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_big);
        bgColorFilter = new SelectionColorFilter(ctx);

        image.setPlaceholder(placeholder);

        ViewExtKt.setClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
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
        // The progress view has its own listener, which calls onUploadProgressClick with the
        // message and attach but not the forwarded message.
        progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUploadProgressClick(msg, attach);
                }
            }
        });
        return view;
    }

    @Override
    public final void bind(MsgPartBindArgs currentBindArgs) {
        this.msg = currentBindArgs.msg;
        this.fwdMsg = currentBindArgs.fwdMsg;
        this.attach = (AttachGraffiti) currentBindArgs.attach;
        this.listener = currentBindArgs.listener;

        image.setLocalImage(attach.getLocalImageList());
        image.setRemoteImage(attach.getImageList());

        // Обновим радиусы
        int cornerRadius = currentBindArgs.useSmallCornerRadius ? cornerRadiusSmall : cornerRadiusBig;
        image.setCornerRadius(cornerRadius);
        placeholder.setRadius(cornerRadius);

        setHighlighted(currentBindArgs.highlighted);

        // Статус загрузки
        if (attach.getSyncState() == AttachSyncState.UPLOAD_REQUIRED) {
            progress.setVisibility(View.VISIBLE);
            progress.setProgressMin(0);
            // Value and max are looked up by the attach's local id, with 0 and 100 passed as the
            // fallback values for an attach that has no entry.
            progress.setProgressValue(currentBindArgs.uploadProgress.get(attach.getLocalId(), 0));
            progress.setProgressMax(currentBindArgs.uploadMax.get(attach.getLocalId(), 100));
        } else {
            progress.setVisibility(View.GONE);
        }

        bindTimeText(currentBindArgs, time);
    }

    @Override
    public final void setHighlighted(boolean highlighted) {
        // A null filter clears any earlier highlight from the image.
        ColorFilter colorFilter = highlighted ? bgColorFilter : null;
        image.setColorFilter(colorFilter);
    }

    @Override
    public final boolean hasAttach(int attachLocalId) {
        // False before the first bind, because attach is still null.
        return attach != null && attach.getLocalId() == attachLocalId;
    }

    @Override
    public final void onCounterChanged(int attachId, int value, int max) {
        // Events for other attaches are ignored. A matching one shows the indicator and sets its
        // range to 0..max at the given value.
        if (hasAttach(attachId)) {
            progress.setVisibility(View.VISIBLE);
            progress.setProgressMin(0);
            progress.setProgressValue(value);
            progress.setProgressMax(max);
        }
    }

    @Override
    public final void hideProgress(int attachId) {
        // Hides the indicator only when the id belongs to the bound attach.
        if (hasAttach(attachId)) {
            progress.setVisibility(View.GONE);
        }
    }
}
