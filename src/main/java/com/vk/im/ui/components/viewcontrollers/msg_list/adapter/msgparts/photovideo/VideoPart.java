/*
 * Renders one video attachment as a preview image with a label and an upload progress view. The
 * constructor wires the image, a rounded placeholder and the click, long-click and progress
 * handlers. Those handlers read the message, forwarded message, attach and listener that bind
 * stores. While the attach still needs uploading, bind shows progress from the per-attach arrays
 * and hides the label; otherwise it shows the label with the platform text or, when that is empty,
 * the formatted duration. showProgress and hideProgress later change the progress view only for
 * the bound attach's local id.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.photovideo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachVideo;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.formatters.DurationFormatter;
import com.vk.im.ui.views.FrescoImageView;
import com.vk.im.ui.views.msg.upload.UploadProgressView;

final class VideoPart extends MsgPartHolder {
    private final FrescoImageView image;
    private final TextView label;
    private final UploadProgressView progressView;
    private final PlaceholderDrawable placeholder;
    private final DurationFormatter formatter;
    /**
     * Buffer reused for the duration label; bind empties it before each use.
     */
    private final StringBuilder text;

    // Uses in listeners
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachVideo attach;

    public VideoPart(View itemView) {
        super(itemView, 2);

        final Context context = itemView.getContext();
        final Resources res = context.getResources();

        image = itemView.findViewById(R.id.image);
        label = itemView.findViewById(R.id.label);
        progressView = itemView.findViewById(R.id.upload);
        placeholder = new PlaceholderDrawable(context);
        formatter = new DurationFormatter();
        text = new StringBuilder();

        // One pixel radius for both the image and its placeholder keeps the loading shape matching
        // the loaded one.
        final int cornerRadius = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);

        image.setPlaceholder(placeholder);
        image.setCornerRadius(cornerRadius);

        placeholder.setRadius(cornerRadius);

        // click listeners
        ViewExtKt.setClickListener(itemView, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clicks before the first bind find a null listener and are ignored; afterwards
                // they report the most recently bound message and attach.
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // Returning false when nothing is bound leaves the long press unconsumed.
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }
                return false;
            }
        });
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    listener.onUploadProgressClick(msg, attach);
                }
            }
        });
    }

    @Override
    public final void bind(Msg msg, FwdMsg fwdMsg, Attach attach, SparseIntArray progressValues, SparseIntArray progressMaxValues, AdapterListener listener) {
        this.listener = listener;
        this.msg = msg;
        this.fwdMsg = fwdMsg;
        // Callers must pass an AttachVideo; any other Attach subtype throws ClassCastException.
        this.attach = (AttachVideo) attach;

        image.setLocalImage(this.attach.getLocalImages());
        image.setRemoteImage(this.attach.getImages());

        if (this.attach.getSyncState() == AttachSyncState.UPLOAD_REQUIRED) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgressMin(0);
            // With no reported progress the view starts at 0 of 100.
            progressView.setProgressValue(progressValues.get(this.attach.getLocalId(), 0));
            progressView.setProgressMax(progressMaxValues.get(this.attach.getLocalId(), 100));

            // INVISIBLE rather than GONE hides the label while keeping its space in the layout.
            label.setVisibility(View.INVISIBLE);
        } else {
            progressView.setVisibility(View.GONE);

            label.setVisibility(View.VISIBLE);

            // A non-empty platform text takes precedence over the duration.
            if (!TextUtils.isEmpty(this.attach.getPlatform())) {
                label.setText(this.attach.getPlatform());
            } else {
                // Clearing the shared buffer stops the new duration from being appended to the
                // text of a previous bind.
                text.setLength(0);

                formatter.appendDuration(this.attach.getDurationInSeconds(), text);

                label.setText(text);
            }
        }

        label.setContentDescription("");
    }

    @Override
    public final void updateCornerRadius(int radius) {
        // Keeps the current corner radius and changes only the second value, on image and
        // placeholder alike.
        image.setCornerRadiusAndEdge(image.getCornerRadius(), radius);
        placeholder.setRadiusAndMask(placeholder.getRadius(), radius);
    }

    private boolean isAttachId(int localId) {
        // False before any bind or when the id belongs to another attach, so progress events for
        // other attaches are ignored.
        return this.attach != null && this.attach.getLocalId() == localId;
    }

    @Override
    public final void showProgress(int localId, int value, int max) {
        if (isAttachId(localId)) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgressMin(0);
            progressView.setProgressValue(value);
            progressView.setProgressMax(max);
        }
    }

    @Override
    public final void hideProgress(int localId) {
        if (isAttachId(localId)) {
            progressView.setVisibility(View.GONE);
        }
    }
}
