/*
 * Shows a message's document attaches as a grid of preview tiles with one shared time label.
 * createView inflates the layout and connects a DocGridAdapter to the ImageGridLayout. bind copies
 * the message, attach list, progress maps and listener onto the adapter and calls notifyChanged so
 * the grid rebuilds its tiles. Later progress calls find a tile by the attach's local id, which
 * the adapter uses as the view type, and forward the call to that tile's DocGridHolder.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.boxdoc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.im.ui.ResourceIds;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.views.image_grid.ImageGridLayout;

public final class BoxDocPart extends EntryRenderer {

    private ImageGridLayout gridLayout;
    private TextView timeView;

    /**
     * Created once in createView and reused; bind overwrites its public fields on every rebind.
     */
    private DocGridAdapter adapter;

    @NonNull
    @Override
    public View createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        parent.getContext();

        View root = inflater.inflate(ResourceIds.LayoutIds.vkim_msg_part_box_doc, parent, false);
        gridLayout = (ImageGridLayout) root.findViewById(ResourceIds.IdRes2.grid);
        timeView = (TextView) root.findViewById(ResourceIds.IdRes2.time);

        adapter = new DocGridAdapter();

        gridLayout.setAdapter(adapter);

        return root;
    }

    @Override
    public void bind(@NonNull MsgPartBindArgs args) {
        bindTimeText(args, timeView);

        adapter.msg = args.msg;
        adapter.fwdMsg = args.fwdMsg;
        adapter.attaches = args.getAttaches();
        adapter.progressValues = args.getProgressValues();
        adapter.progressMaxValues = args.getProgressMaxValues();
        adapter.listener = args.listener;
        // Must come after every field above is set, because the adapter's count, view types and
        // tile bindings all read those fields.
        adapter.notifyChanged();
    }

    @Override
    public boolean hasAttach(int attachId) {
        // The adapter's view type is the attach's local id, so a negative index means the grid does
        // not hold this attach.
        return gridLayout.indexOfViewType(attachId) >= 0;
    }

    @Nullable
    @Override
    public View getChildView(int attachId) {
        // Position of the attach in the adapter's list, or -1
        int position = -1;
        for (int i = 0; i < adapter.attaches.size(); i++) {
            if (adapter.attaches.get(i).getLocalId() == attachId) {
                position = i;
                break;
            }
        }

        // The index in the adapter's list is used directly as the grid child index.
        return position < 0 ? null : gridLayout.getChildAt(position);
    }

    @Override
    public void onCounterChanged(int attachId, int progressValue, int progressMax) {
        int position = gridLayout.indexOfViewType(attachId);
        if (position >= 0) {
            // The cast holds because DocGridAdapter.createViewHolder always returns a
            // DocGridHolder; the holder checks the id again before changing anything.
            DocGridHolder holder = (DocGridHolder) gridLayout.getViewHolder(position);
            holder.updateProgress(attachId, progressValue, progressMax);
        }
    }

    @Override
    public void hideProgress(int attachId) {
        int position = gridLayout.indexOfViewType(attachId);
        if (position >= 0) {
            DocGridHolder holder = (DocGridHolder) gridLayout.getViewHolder(position);
            holder.hideProgress(attachId);
        }
    }

}
