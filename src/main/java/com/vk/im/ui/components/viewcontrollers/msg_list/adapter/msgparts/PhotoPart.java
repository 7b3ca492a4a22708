/*
 * Renders a single image attach with rounded corners, a placeholder, a time label and an upload
 * progress overlay. createView inflates the layout, looks up the child views, reads the two corner
 * radii and creates the highlight filter. bind stores the message, attach and listener in fields
 * and sets the images, corners, highlight and upload state. After bind, the list can drive
 * progress through onCounterChanged and hideProgress, which act only when the given id equals the
 * bound attach's local id. The click handlers read the bound fields at click time, so they follow
 * the latest bind.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.attaches.AttachImage;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.ResourceIds;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.views.FrescoImageView;
import com.vk.im.ui.views.SelectionColorFilter;
import com.vk.im.ui.views.msg.upload.UploadProgressView;

public final class PhotoPart extends EntryRenderer {

    /**
     * Applied to the image while it is highlighted and cleared otherwise; see setHighlighted.
     */
    private ColorFilter grayFilter;

    private View root;
    private FrescoImageView image;
    private UploadProgressView uploadView;
    private TextView timeView;

    /**
     * Shown by the image view; its radius is set to the same value as the image's in bind.
     */
    private PlaceholderDrawable placeholder;

    /**
     * Pixel radii read once from dimension resources; compactCorners in bind chooses the small
     * one.
     */
    private int smallRadius;
    private int bigRadius;

    @Nullable
    private AdapterListener listener;

    @Nullable
    private Msg msg;

    @Nullable
    private FwdMsg fwdMsg;

    @Nullable
    private AttachImage attach;

    @NonNull
    @Override
    public View createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        Context context = parent.getContext();
        Resources res = context.getResources();

        root = inflater.inflate(ResourceIds.LayoutIds.vkim_msg_part_photo, parent, false);
        image = (FrescoImageView) root.findViewById(ResourceIds.IdRes2.image);
        uploadView = (UploadProgressView) root.findViewById(ResourceIds.IdRes2.upload);
        timeView = (TextView) root.findViewById(ResourceIds.IdRes2.time);

        placeholder = new PlaceholderDrawable(context);

        smallRadius = res.getDimensionPixelSize(ResourceIds.DimenRes2.vkim_msg_part_corner_radius_small);
        bigRadius = res.getDimensionPixelSize(ResourceIds.DimenRes2.vkim_msg_part_corner_radius_big);

        grayFilter = new SelectionColorFilter(context);

        image.setPlaceholder(placeholder);

        ViewExtKt.setClickListener(root, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAttachClick(msg, fwdMsg, attach);
            }
        });
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }

                return false;
            }
        });

        // Tapping the overlay sends the message and attach to onUploadClick, separate from the
        // root's onAttachClick.
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onUploadClick(msg, attach);
            }
        });

        return root;
    }

    @Override
    public void bind(@NonNull MsgPartBindArgs args) {
        listener = args.listener;
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        attach = (AttachImage) args.attach;

        image.setLocalImage(attach.getLocalImageList());
        image.setRemoteImage(attach.getImageList());

        // The image and the placeholder get the same radius, so both have the same corners.
        image.setCornerRadius(args.compactCorners ? smallRadius : bigRadius);
        placeholder.setRadius(args.compactCorners ? smallRadius : bigRadius);
        setHighlighted(args.highlighted);

        // Only attaches that still need upload show the overlay. Progress comes from the bind args
        // keyed by local id and defaults to 0 of 100; for example, an attach with local id 7 and
        // no entries in either map shows 0 out of 100.
        if (attach.getSyncState() == AttachSyncState.UPLOAD_REQUIRED) {
            uploadView.setVisibility(View.VISIBLE);
            uploadView.setProgressMin(0);
            uploadView.setProgressValue(args.getProgressValues().get(attach.getLocalId(), 0));
            uploadView.setProgressMax(args.getProgressMaxValues().get(attach.getLocalId(), 100));
        } else {
            uploadView.setVisibility(View.GONE);
        }

        bindTimeText(args, timeView);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        image.setColorFilter(highlighted ? grayFilter : null);
    }

    /**
     * Matches by local id; returns false before the first bind, since attach is still null.
     */
    @Override
    public boolean hasAttach(int attachId) {
        return attach != null && attach.getLocalId() == attachId;
    }

    @Nullable
    @Override
    public View getChildView(int attachId) {
        if (hasAttach(attachId)) {
            return root;
        }

        return null;
    }

    @Override
    public void onCounterChanged(int attachId, int progressValue, int progressMax) {
        // Counter updates for other attaches are ignored; a matching update also makes the overlay
        // visible, even if bind had hidden it.
        if (hasAttach(attachId)) {
            uploadView.setVisibility(View.VISIBLE);
            uploadView.setProgressMin(0);
            uploadView.setProgressValue(progressValue);
            uploadView.setProgressMax(progressMax);
        }
    }

    @Override
    public void hideProgress(int attachId) {
        if (hasAttach(attachId)) {
            uploadView.setVisibility(View.GONE);
        }
    }

}
