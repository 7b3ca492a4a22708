/*
 * Renders a group of photo and video attachments of one message in a ZhukovLayout backed by a
 * LivePresenter2 adapter, plus a time label. createView must run first: it inflates the view,
 * gives the layout the shared pools and creates the adapter. bind later fills that adapter with
 * the message, forwarded message, attaches, progress arrays and listener, then asks it to refresh.
 * Per-attach queries and progress events find the attach's position in the adapter's list and use
 * it as the child and holder index in the layout.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.photovideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.views.image_zhukov.ZhukovLayout;
import com.vk.im.ui.views.image_zhukov.ZhukovPool;

public final class PhotoVideoBox extends EntryRenderer {
    private final ZhukovPool pools;
    private ZhukovLayout layout;
    private TextView timeView;
    private LivePresenter2 adapter;

    public PhotoVideoBox(ZhukovPool pools) {
        this.pools = pools;
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        final Context context = parent.getContext();
        final View root = inflater.inflate(R.layout.vkim_msg_part_box_photovideo, parent, false);
        this.layout = root.findViewById(R.id.zhukov);
        layout.setPools(pools);
        this.timeView = root.findViewById(R.id.time);

        adapter = new LivePresenter2(context);
        this.layout.setAdapter(adapter);

        return root;
    }

    @Override
    public final void bind(MsgPartBindArgs args) {
        // Assumes createView has already run; adapter is null until then.
        adapter.msg = args.msg;
        adapter.fwdMsg = args.fwdMsg;
        adapter.attaches = args.getAttaches();
        adapter.progressValues = args.getProgressValues();
        adapter.progressMaxValues = args.getProgressMaxValues();
        adapter.listener = args.listener;
        adapter.notifyDataChanged();
        bindTimeText(args, timeView);
    }

    @Override
    public final boolean hasAttach(int attachLocalId) {
        return findPartIndex(attachLocalId) >= 0;
    }

    @Override
    public final View getChildView(int attachLocalId) {
        int idx = findPartIndex(attachLocalId);
        // Returns null when the local id is not among the bound attaches.
        return idx >= 0 ? layout.getChildAt(idx) : null;
    }

    @Override
    public final void onCounterChanged(int attachLocalId, int value, int max) {
        int idx = findPartIndex(attachLocalId);
        if (idx >= 0) {
            // The holder found by position still checks the id against its own bound attach before
            // changing anything.
            MsgPartHolder holder = (MsgPartHolder) layout.getHolderAt(idx);
            holder.showProgress(attachLocalId, value, max);
        }
    }

    @Override
    public final void hideProgress(int attachLocalId) {
        int idx = findPartIndex(attachLocalId);
        if (idx >= 0) {
            MsgPartHolder holder = (MsgPartHolder) layout.getHolderAt(idx);
            holder.hideProgress(attachLocalId);
        }
    }

    private int findPartIndex(int attachLocalId) {
        // Linear search that returns the first attach with the id; an unset, null or empty list
        // gives -1, as does no match.
        if (adapter != null && adapter.attaches != null && !adapter.attaches.isEmpty()) {
            for (int i = 0; i < adapter.attaches.size(); i++) {
                if (adapter.attaches.get(i).getLocalId() == attachLocalId) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }
}
