/*
 * Renders a video attachment as a rounded preview with a platform or duration label, an optional
 * upload indicator and the time line. createView inflates the layout once and prepares the
 * formatter, placeholder, radii, selection filter and click handlers. bind stores the entry state
 * the handlers read and refreshes every view. Upload progress comes from the args counters at
 * bind. It is then updated or hidden by onCounterChanged and hideProgress, which ignore any local
 * id other than the bound attach's.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.attaches.AttachVideo;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.formatters.DurationFormatter;
import com.vk.im.ui.views.FrescoImageView;
import com.vk.im.ui.views.SelectionColorFilter;
import com.vk.im.ui.views.msg.upload.UploadProgressView;

public final class VideoMsgPart extends EntryRenderer {
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    /**
     * Replaced on every bind; the handlers read these at tap time, so they always act on the
     * latest bound entry.
     */
    private AttachVideo attach;

    private FrescoImageView imageView;
    private TextView labelView;
    private UploadProgressView uploadView;
    private TextView timeView;

    private DurationFormatter durationFormatter;
    /**
     * Shared duration buffer, emptied before each use in bind.
     */
    private StringBuilder timeBuilder = new StringBuilder();
    private PlaceholderDrawable placeholder;
    private int cornerRadiusSmall;
    private int cornerRadiusBig;
    /**
     * Created once and applied to the image only while the entry is highlighted.
     */
    private ColorFilter colorFilter;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        Resources res = context.getResources();
        View root = inflater.inflate(R.layout.vkim_msg_part_video, parent, false);

        // UI
        imageView = root.findViewById(R.id.image);
        labelView = root.findViewById(R.id.label);
        uploadView = root.findViewById(R.id.upload);
        timeView = root.findViewById(R.id.time);

        // Formatter
        durationFormatter = new DurationFormatter();

        // Placeholder
        placeholder = new PlaceholderDrawable(context);

        // Radii
        cornerRadiusSmall = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);
        cornerRadiusBig = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_big);

        // ColorFilter
        colorFilter = new SelectionColorFilter(context);

        // Listeners
        imageView.setPlaceholder(placeholder);
        ViewExtKt.setClickListener(root, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    // The long press is consumed only when a listener took it.
                    return true;
                } else {
                    return false;
                }
            }
        });
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Upload taps pass only the message and attach, not the forwarded message.
                    listener.onUploadClick(msg, attach);
                }
            }
        });
        return root;
    }

    @Override
    public final void bind(MsgPartBindArgs args) {
        listener = args.listener;
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        // The args must carry an AttachVideo or this cast throws.
        attach = (AttachVideo) args.attach;

        // Preview
        imageView.setLocalImage(attach.getLocalImages());
        // Local images are set alongside remote ones, and both come from the attach on every bind.
        imageView.setRemoteImage(attach.getImages());
        imageView.setCornerRadius(args.useSmallCornerRadius ? cornerRadiusSmall : cornerRadiusBig);
        // The image and the placeholder share one radius; for example, useSmallCornerRadius false
        // gives both cornerRadiusBig.
        placeholder.setRadius(args.useSmallCornerRadius ? cornerRadiusSmall : cornerRadiusBig);

        // Label
        setHighlighted(args.highlighted);
        // A non-empty platform takes priority over the duration. Otherwise, for a 75-second clip,
        // 75 is passed to appendDuration and its result is shown.
        if (!TextUtils.isEmpty(attach.getPlatform())) {
            labelView.setText(attach.getPlatform());
        } else {
            // Clearing is needed because the builder still holds the previous entry's text.
            timeBuilder.setLength(0);
            durationFormatter.appendDuration(attach.getDurationInSeconds(), timeBuilder);
            labelView.setText(timeBuilder);
        }
        labelView.setContentDescription("");

        // Progress
        if (attach.getSyncState() == AttachSyncState.UPLOAD_REQUIRED) {
            // Only UPLOAD_REQUIRED shows the indicator; the counters default to 0 of 100 when
            // nothing is recorded for the local id.
            uploadView.setVisibility(View.VISIBLE);
            uploadView.setProgressMin(0);
            uploadView.setProgressValue(args.uploadProgress.get(attach.getLocalId(), 0));
            uploadView.setProgressMax(args.uploadMax.get(attach.getLocalId(), 100));
        } else {
            uploadView.setVisibility(View.GONE);
        }

        // Details
        bindTimeText(args, timeView);
    }

    @Override
    public final void setHighlighted(boolean isHighlighted) {
        imageView.setColorFilter(isHighlighted ? colorFilter : null);
    }

    @Override
    public final boolean hasAttach(int attachLocalId) {
        // Returns false before the first bind, while attach is still null.
        return attach != null && attach.getLocalId() == attachLocalId;
    }

    @Override
    public final void onCounterChanged(int attachLocalId, int counterValue, int counterMax) {
        if (hasAttach(attachLocalId)) {
            // Forces the indicator visible whatever the sync state was at bind, with the minimum
            // reset to 0.
            uploadView.setVisibility(View.VISIBLE);
            uploadView.setProgressMin(0);
            uploadView.setProgressValue(counterValue);
            uploadView.setProgressMax(counterMax);
        }
    }

    @Override
    public final void hideProgress(int attachLocalId) {
        if (hasAttach(attachLocalId)) {
            // Hides the indicator only for the bound attach; other ids are ignored.
            uploadView.setVisibility(View.GONE);
        }
    }
}
