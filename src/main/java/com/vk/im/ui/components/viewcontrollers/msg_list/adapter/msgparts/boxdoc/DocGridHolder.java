/*
 * One tile of the document grid, made of an image preview, a type-and-size label and an upload
 * progress overlay. The constructor looks up the views, creates the placeholder and formatter, and
 * installs click, long-click and upload-click listeners that read the holder's fields. bind
 * replaces those fields and redraws the tile. The adapter applies setCornerRadius during its
 * layout-style pass. BoxDocPart calls updateProgress and hideProgress, and both ignore ids that
 * don't match the bound attach.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.boxdoc;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.attaches.AttachDoc;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.ResourceIds;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.formatters.FileSizeFormatter;
import com.vk.im.ui.views.FrescoImageView;
import com.vk.im.ui.views.image_grid.ImageGridViewHolder;
import com.vk.im.ui.views.msg.upload.UploadProgressView;

final class DocGridHolder extends ImageGridViewHolder {

    private final FrescoImageView imageView;
    private final TextView label;
    private final TextView playLabel;
    private final UploadProgressView uploadView;
    private final PlaceholderDrawable placeholder;
    /**
     * Reused across binds and cleared with setLength(0), so each label is built without a new
     * builder.
     */
    private final StringBuilder textBuilder;
    private final FileSizeFormatter sizeFormatter;

    @Nullable
    private AdapterListener listener;

    @Nullable
    private Msg msg;

    @Nullable
    private FwdMsg fwdMsg;

    @Nullable
    private AttachDoc attach;

    public DocGridHolder(@NonNull View itemView) {
        super(itemView);

        Context context = itemView.getContext();
        Resources res = context.getResources();

        imageView = (FrescoImageView) itemView.findViewById(ResourceIds.IdRes2.image);
        label = (TextView) itemView.findViewById(ResourceIds.IdRes2.label_default);
        playLabel = (TextView) itemView.findViewById(ResourceIds.IdRes2.label_play);
        uploadView = (UploadProgressView) itemView.findViewById(ResourceIds.IdRes2.upload);

        sizeFormatter = new FileSizeFormatter(context);
        textBuilder = new StringBuilder();

        // The placeholder starts with the small corner radius; setCornerRadius keeps that value
        // and changes only its second argument.
        int radius = res.getDimensionPixelSize(ResourceIds.DimenRes2.vkim_msg_part_corner_radius_small);
        placeholder = new PlaceholderDrawable(context, radius);

        imageView.setPlaceholder(placeholder);

        ViewExtKt.setClickListener(itemView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onAttachClick(msg, fwdMsg, attach);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }

                return false;
            }
        });
        // The overlay's own click goes to onUploadClick, separate from the tile's click.
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onUploadClick(msg, attach);
            }
        });
    }

    public void bind(@NonNull Msg msg, @Nullable FwdMsg fwdMsg, @NonNull AttachDoc attach,
                     @Nullable SparseIntArray progressValues, @Nullable SparseIntArray progressMaxValues,
                     @Nullable AdapterListener listener) {
        this.listener = listener;
        this.msg = msg;
        this.fwdMsg = fwdMsg;
        this.attach = attach;

        imageView.setLocalImage(attach.getLocalImageList());
        imageView.setRemoteImage(attach.getRemoteImageList());

        textBuilder.setLength(0);
        // The label is the upper-cased extension, a middle dot, then the formatter's size text;
        // for example, extension "pdf" gives a label starting with "PDF · ".
        textBuilder.append(attach.getExtension().toUpperCase());
        textBuilder.append(" \u00b7 ");
        sizeFormatter.appendSize(attach.getSize(), textBuilder);
        // GIF documents, matched in any letter case, use the play label; other types use the
        // default label. The unused label is cleared and hidden so that a recycled tile never
        // shows both.
        if ("gif".equalsIgnoreCase(attach.getExtension())) {
            playLabel.setText(textBuilder);
            playLabel.setVisibility(View.VISIBLE);
            label.setText((CharSequence) null);
            label.setVisibility(View.GONE);
        } else {
            playLabel.setText((CharSequence) null);
            playLabel.setVisibility(View.GONE);
            label.setText(textBuilder);
            label.setVisibility(View.VISIBLE);
        }

        // Progress defaults to 0 of 100 when the maps hold no entry for the local id; the maps are
        // read only in this branch.
        if (attach.getSyncState() == AttachSyncState.UPLOAD_REQUIRED) {
            uploadView.setVisibility(View.VISIBLE);
            uploadView.setProgressMin(0);
            uploadView.setProgressValue(progressValues.get(attach.getLocalId(), 0));
            uploadView.setProgressMax(progressMaxValues.get(attach.getLocalId(), 100));
        } else {
            uploadView.setVisibility(View.GONE);
        }
    }

    public void setCornerRadius(int radius) {
        // For both the placeholder and the image, the current radius stays as the first argument
        // and the grid-supplied radius is passed as the second.
        placeholder.setRadiusAndMask(placeholder.getRadius(), radius);

        imageView.setCornerRadiusAndEdge(imageView.getCornerRadius(), radius);
    }

    /**
     * Returns false before the first bind, because attach is null until then.
     */
    private boolean matchesAttachId(int attachId) {
        return attach != null && attach.getLocalId() == attachId;
    }

    public void updateProgress(int attachId, int value, int maxValue) {
        // A matching update forces the overlay visible, even if bind had hidden it.
        if (matchesAttachId(attachId)) {
            uploadView.setVisibility(View.VISIBLE);
            uploadView.setProgressMin(0);
            uploadView.setProgressMax(maxValue);
            uploadView.setProgressValue(value);
        }
    }

    public void hideProgress(int attachId) {
        if (matchesAttachId(attachId)) {
            uploadView.setVisibility(View.GONE);
        }
    }

}
