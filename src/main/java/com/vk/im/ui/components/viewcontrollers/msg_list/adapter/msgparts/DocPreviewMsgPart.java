/*
 * Renders a document attachment as an image preview with a type-and-size label, an optional upload
 * indicator and a time line. createView inflates the layout once, caches its child views and
 * builds the formatter, placeholder, radii, selection filter and click handlers. bind then stores
 * the per-entry state that those handlers read, so a tap before the first bind reaches no
 * listener. Upload progress is shown at bind from the args counters. Later it is updated or hidden
 * through onCounterChanged and hideProgress, which act only when the given local id matches the
 * bound attach.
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
import com.vk.im.engine.models.attaches.AttachDoc;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.formatters.FileSizeFormatter;
import com.vk.im.ui.views.FrescoImageView;
import com.vk.im.ui.views.SelectionColorFilter;
import com.vk.im.ui.views.msg.upload.UploadProgressView;

public final class DocPreviewMsgPart extends EntryRenderer {
    /**
     * Entry state replaced on every bind and read by the click handlers at tap time, so a tap
     * always reports the most recently bound message and attach.
     */
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachDoc attach;

    private FrescoImageView imageView;
    private TextView defaultLabel;
    private TextView playLabel;
    private UploadProgressView uploadView;
    private TextView timeView;

    private FileSizeFormatter sizeFormatter;
    /**
     * Reused label buffer; bind clears it before appending, so text from an earlier entry never
     * carries over into the next one.
     */
    private StringBuilder textBuilder = new StringBuilder();
    private PlaceholderDrawable placeholder;
    private int cornerRadiusSmall;
    /**
     * Both radii are read once from resources; bind picks one of them for each entry from
     * useSmallCornerRadius.
     */
    private int cornerRadiusBig;
    private ColorFilter colorFilter;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        Resources res = context.getResources();
        View root = inflater.inflate(R.layout.vkim_msg_part_doc_preview, parent, false);

        // UI
        imageView = root.findViewById(R.id.image);
        defaultLabel = root.findViewById(R.id.label_default);
        playLabel = root.findViewById(R.id.label_play);
        uploadView = root.findViewById(R.id.upload);
        timeView = root.findViewById(R.id.time);

        // Formatter
        sizeFormatter = new FileSizeFormatter(context);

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
                // Returns true only when a listener handled the long press; without one the event
                // stays unconsumed.
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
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
        attach = (AttachDoc) args.attach;

        // Preview
        imageView.setLocalImage(attach.getLocalImageList());
        // Remote images are set after the local ones, and both come from the attach on every bind.
        imageView.setRemoteImage(attach.getRemoteImageList());
        imageView.setCornerRadius(args.useSmallCornerRadius ? cornerRadiusSmall : cornerRadiusBig);
        // The placeholder gets the same radius as the image so the empty state matches the loaded
        // preview; for example, useSmallCornerRadius true gives both cornerRadiusSmall.
        placeholder.setRadius(args.useSmallCornerRadius ? cornerRadiusSmall : cornerRadiusBig);

        // Labels
        setHighlighted(args.highlighted);
        // Clearing first is required because the builder is shared across binds.
        textBuilder.setLength(0);
        // The label reads extension, separator, size; for example, extension "pdf" becomes "PDF ·
        // " followed by the formatted size. getExtension must be non-null here because it is
        // upper-cased without a check.
        textBuilder.append(attach.getExtension().toUpperCase());
        textBuilder.append(" · ");
        sizeFormatter.appendSize(attach.getSize(), textBuilder);
        // gif
        if ("gif".equalsIgnoreCase(attach.getExtension())) {
            // The extension test ignores case, so "GIF" and "gif" both take the play label; only
            // one of the two labels is visible, and the hidden one has its text cleared.
            playLabel.setText(textBuilder);
            playLabel.setVisibility(View.VISIBLE);
            defaultLabel.setText(null);
            defaultLabel.setVisibility(View.GONE);
        } else {
            playLabel.setText(null);
            playLabel.setVisibility(View.GONE);
            defaultLabel.setText(textBuilder);
            defaultLabel.setVisibility(View.VISIBLE);
        }

        // Progress
        if (attach.getSyncState() == AttachSyncState.UPLOAD_REQUIRED) {
            uploadView.setVisibility(View.VISIBLE);
            uploadView.setProgressMin(0);
            // Counters are looked up by the attach's local id, defaulting to 0 of 100 when no
            // value has been recorded yet.
            uploadView.setProgressValue(args.uploadProgress.get(attach.getLocalId(), 0));
            uploadView.setProgressMax(args.uploadMax.get(attach.getLocalId(), 100));
        } else {
            uploadView.setVisibility(View.GONE);
        }

        // Details
        bindTimeText(args, timeView);
    }

    @Override
    public final View getChildView(int attachLocalId) {
        // Reads attach directly, so this expects bind to have run first, unlike hasAttach, which
        // tolerates a null attach.
        if (attach.getLocalId() == attachLocalId) {
            return imageView;
        } else {
            return super.getChildView(attachLocalId);
        }
    }

    @Override
    public final void setHighlighted(boolean isHighlighted) {
        // The tint applies to the preview image only; passing null removes the selection filter.
        imageView.setColorFilter(isHighlighted ? colorFilter : null);
    }

    @Override
    public final boolean hasAttach(int attachLocalId) {
        return attach != null && attach.getLocalId() == attachLocalId;
    }

    @Override
    public final void onCounterChanged(int attachLocalId, int counterValue, int counterMax) {
        if (hasAttach(attachLocalId)) {
            // Shows the indicator even if the attach was not in UPLOAD_REQUIRED state at bind, and
            // always resets the minimum to 0.
            uploadView.setVisibility(View.VISIBLE);
            uploadView.setProgressMin(0);
            uploadView.setProgressValue(counterValue);
            uploadView.setProgressMax(counterMax);
        }
    }

    @Override
    public final void hideProgress(int attachLocalId) {
        if (hasAttach(attachLocalId)) {
            uploadView.setVisibility(View.GONE);
        }
    }
}
