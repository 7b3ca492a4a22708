/*
 * Renders one image attachment inside a message part. The constructor wires the image view, a
 * rounded placeholder and the click, long-click and upload-progress handlers once. bind stores the
 * message, forwarded message, attach and listener that those handlers read later. bind also sets
 * upload progress from the per-attach arrays while the attach still needs uploading. After that,
 * showProgress and hideProgress change it, but only when the given local id matches the bound
 * attach.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.photovideo;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.View;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachImage;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.views.FrescoImageView;
import com.vk.im.ui.views.msg.upload.UploadProgressView;

final class ImagePart extends MsgPartHolder {
    private final FrescoImageView image;
    private final UploadProgressView progressView;
    private final PlaceholderDrawable placeholder;

    // Uses in listeners
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachImage attach;

    public ImagePart(View itemView) {
        super(itemView, 1);

        final Context context = itemView.getContext();
        final Resources res = itemView.getContext().getResources();

        image = itemView.findViewById(R.id.image);
        progressView = itemView.findViewById(R.id.upload);
        placeholder = new PlaceholderDrawable(context);

        // The same pixel radius goes to the image and to the placeholder, so the placeholder shown
        // while loading has the same rounded shape.
        final int cornerRadius = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);

        image.setPlaceholder(placeholder);
        image.setCornerRadius(cornerRadius);

        placeholder.setRadius(cornerRadius);

        // click listeners
        ViewExtKt.setClickListener(itemView, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The handlers read the fields at click time, so they use whatever bind stored
                // last; before the first bind the listener is null and clicks do nothing.
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // Returning false when no listener is bound leaves the long press unconsumed.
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

        // null references
        listener = null;
        msg = null;
        fwdMsg = null;
        attach = null;
    }

    @Override
    public final void bind(Msg msg, FwdMsg fwdMsg, Attach attach, SparseIntArray progressValues, SparseIntArray progressMaxValues, AdapterListener listener) {
        this.listener = listener;
        this.msg = msg;
        this.fwdMsg = fwdMsg;
        // The cast requires callers to pass an AttachImage; any other Attach subtype throws
        // ClassCastException.
        this.attach = (AttachImage) attach;

        image.setLocalImage(this.attach.getLocalImageList());
        image.setRemoteImage(this.attach.getImageList());

        if (this.attach.getSyncState() == AttachSyncState.UPLOAD_REQUIRED) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgressMin(0);
            // Missing entries fall back to 0 and 100, so an attach with no reported progress yet
            // shows 0 of 100.
            progressView.setProgressValue(progressValues.get(this.attach.getLocalId(), 0));
            progressView.setProgressMax(progressMaxValues.get(this.attach.getLocalId(), 100));
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void updateCornerRadius(int radius) {
        // The existing corner radius is kept and only the second value changes, applied alike to
        // image and placeholder.
        image.setCornerRadiusAndEdge(image.getCornerRadius(), radius);
        placeholder.setRadiusAndMask(placeholder.getRadius(), radius);
    }

    private boolean isAttachId(int localId) {
        // False before any bind, and false when a progress event targets an attach other than the
        // one currently bound, so such events leave the view unchanged.
        return this.attach != null && this.attach.getLocalId() == localId;
    }

    @Override
    public final void showProgress(int localId, int value, int max) {
        if (isAttachId(localId)) {
            // Shows the progress view whatever the attach's sync state is; the next bind decides
            // visibility again from the sync state.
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
