/*
 * Feeds a message's document attaches to an ImageGridLayout for BoxDocPart. BoxDocPart.bind sets
 * the public fields and then calls notifyChanged. The adapter reports the count, a view type for
 * each position and a maximum size for each item; it also creates, binds and styles the
 * DocGridHolder tiles. Each attach's local id serves as its view type, which lets BoxDocPart
 * locate a tile with indexOfViewType.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.boxdoc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.im.engine.models.Image;
import com.vk.im.engine.models.VideoPreview;
import com.vk.im.engine.utils.CollectionUtils;
import com.vk.im.engine.utils.VideoPreviewUtils;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachDoc;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.ResourceIds;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.views.image_grid.ImageGridAdapter;
import com.vk.im.ui.views.image_grid.ImageGridItemMaxSize;
import com.vk.im.ui.views.image_grid.ImageGridLayout;
import com.vk.im.ui.views.image_grid.ImageGridViewHolder;

import java.util.List;

final class DocGridAdapter extends ImageGridAdapter {

    /**
     * Passed unchanged to every holder, so tile clicks report the containing message.
     */
    public Msg msg;

    @Nullable
    public AdapterListener listener;

    @Nullable
    public FwdMsg fwdMsg;

    /**
     * Every entry must be an AttachDoc, because measureItem and bindViewHolder cast it without
     * checking.
     */
    public List<Attach> attaches;

    /**
     * Upload progress keyed by attach local id; holders fall back to 0 and 100 for missing ids.
     */
    @Nullable
    public SparseIntArray progressValues;

    @Nullable
    public SparseIntArray progressMaxValues;

    @Override
    public int getCount() {
        // A null list yields an empty grid instead of failing.
        return attaches == null ? 0 : attaches.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the local id as the view type lets BoxDocPart look up a tile by attach id.
        return attaches.get(position).getLocalId();
    }

    @Override
    public void measureItem(int position, @NonNull ImageGridItemMaxSize sizeHolder) {
        // Every item is measured by its own document's preview
        AttachDoc attach = (AttachDoc) attaches.get(position);
        // An image preview takes priority over a video preview. With neither, the max size is 0 by
        // 0. The entry at position must be an AttachDoc.
        if (!attach.getRemoteImageList().isEmpty()) {
            Image image = CollectionUtils.findLargest(attach.getRemoteImageList());
            sizeHolder.maxWidth = image.getWidth();
            sizeHolder.maxHeight = image.getHeight();
        } else if (attach.hasVideoPreview()) {
            VideoPreview image = VideoPreviewUtils.findLargest(attach.getVideoPreviews());
            sizeHolder.maxWidth = image.getWidth();
            sizeHolder.maxHeight = image.getHeight();
        } else {
            sizeHolder.maxWidth = 0;
            sizeHolder.maxHeight = 0;
        }
    }

    @NonNull
    @Override
    public ImageGridViewHolder createViewHolder(@NonNull ImageGridLayout parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(ResourceIds.LayoutIds.vkim_msg_part_box_doc_item, parent, false);
        return new DocGridHolder(itemView);
    }

    @Override
    public void bindViewHolder(@NonNull ImageGridViewHolder holder, int position) {
        ((DocGridHolder) holder).bind(msg, fwdMsg, (AttachDoc) attaches.get(position), progressValues, progressMaxValues, listener);
    }

    /**
     * Forwards the radius chosen by the grid's layout to the tile's placeholder and image.
     */
    @Override
    public void applyLayoutStyle(@NonNull ImageGridViewHolder holder, int position, int cornerRadius) {
        ((DocGridHolder) holder).setCornerRadius(cornerRadius);
    }

}
