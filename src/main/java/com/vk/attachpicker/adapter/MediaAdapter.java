/*
 * Feeds a media grid from a list of MediaStoreEntry, with at most one extra slot at position 0.
 * That slot holds either a camera holder (from the CameraHeaderFactory) or a plain header, and the
 * camera takes precedence. getHeaderCount gives the size of that slot (0 or 1). getItemCount,
 * getItemId and onBindViewHolder subtract it to map adapter positions to indexes in entries. Taps
 * on media rows go through ItemClickAdapter's listener. The camera and header holders get
 * headerListener instead, read when they are created.
 */
package com.vk.attachpicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.holder.HeaderHolder;
import com.vk.attachpicker.holder.MediaHolder;
import com.vk.mediastore.MediaStoreEntry;

import java.util.ArrayList;

import sova.app.utils.L;

public final class MediaAdapter extends ItemClickAdapter<RecyclerView.ViewHolder> {
    private final CameraHeaderFactory callbacks;
    private final Context context;
    private boolean selectable;
    private final PickerIntents source;
    /**
     * The camera slot is on from the start, so setHeaderShown refuses to do anything until
     * setCameraShown(false) and setItemCameraShown(false) have both been called.
     */
    private boolean showCamera = true;
    private boolean showItemCamera = false;
    private boolean showHeader = false;
    private boolean emptyViewVisible = false;
    private CameraListener headerListener;

    private final ArrayList<MediaStoreEntry> entries = new ArrayList<MediaStoreEntry>();

    {
        setHasStableIds(true);
    }

    public MediaAdapter(Context context, PickerIntents source, CameraHeaderFactory callbacks,
                        boolean selectable) {
        this.context = context;
        this.source = source;
        this.callbacks = callbacks;
        this.selectable = selectable;
    }

    public boolean isCameraShown() {
        return showCamera;
    }

    public void setCameraShown(boolean show) {
        showCamera = show;
        notifyDataSetChanged();
    }

    public void setHeaderShown(boolean show) {
        // A header can't share slot 0 with either camera mode. The call is logged and dropped, and
        // showHeader keeps its old value.
        if (showCamera || showItemCamera) {
            L.d("You can't setup simultaneously header with camera and item camera");
            return;
        }

        if (showHeader != show) {
            showHeader = show;
            notifyDataSetChanged();
        }
    }

    public boolean isItemCameraShown() {
        return showItemCamera;
    }

    public void setItemCameraShown(boolean show) {
        showItemCamera = show;
        notifyDataSetChanged();
    }

    /** The "no media" line under the camera row, for an empty gallery. */
    public void setEmptyViewVisible(boolean visible) {
        if (emptyViewVisible != visible) {
            emptyViewVisible = visible;
            notifyDataSetChanged();
        }
    }

    public void setHeaderListener(CameraListener listener) {
        this.headerListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_CAMERA:
                // The camera holder is created with the listener current at this moment, so
                // setHeaderListener should be called before the list lays out.
                return callbacks.createHolder(context, headerListener);
            case TYPE_HEADER:
                return new HeaderHolder(parent, headerListener);
            default:
                return withClickListener(new MediaHolder(context, source, this, selectable));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The exact class is compared, so only holders whose class is precisely MediaHolder or
        // CameraHolder2 are bound here. A header holder gets no bind call.
        if (holder.getClass() == MediaHolder.class) {
            MediaHolder mediaHolder = (MediaHolder) holder;
            // With the camera shown and 5 entries, the count is 6. Position 3 maps to offset 2 and
            // binds entries.get(2).
            int offset = position - getHeaderCount();
            mediaHolder.bind(offset, entries.get(offset));
        } else if (holder.getClass() == CameraHolder2.class) {
            final CameraHolder2 cameraHolder = (CameraHolder2) holder;
            cameraHolder.setButtonsVisible(showCamera, emptyViewVisible);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size() + getHeaderCount();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids are on, so the slot at 0 uses fixed negative ids and media rows use each
        // entry's own id.
        if ((showCamera || showItemCamera) && position == 0) {
            return ID_CAMERA;
        } else if (showHeader && position == 0) {
            return ID_HEADER;
        }

        int offset = position - getHeaderCount();
        return entries.get(offset).id;
    }

    private final static int ID_HEADER = -3;
    private final static int ID_CAMERA = -2;

    private final static int TYPE_CAMERA = 0;
    private final static int TYPE_HEADER = 1;
    private final static int TYPE_ITEM = 2;

    @Override
    public int getItemViewType(int position) {
        // The camera is checked first. A showHeader flag left true after the camera is switched
        // back on simply stays hidden behind it.
        if ((showCamera || showItemCamera) && position == 0) {
            return TYPE_CAMERA;
        } else if (showHeader && position == 0) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    public int getHeaderCount() {
        if (showCamera || showItemCamera) {
            return 1;
        }
        return showHeader ? 1 : 0;
    }

    /**
     * Counts only the camera slot. Camera on gives 1 - 0 = 1, header only gives 1 - 1 = 0, and
     * neither gives 0.
     */
    public int getItemOffset() {
        return getHeaderCount() - (showHeader ? 1 : 0);
    }

    public void setEntries(ArrayList<MediaStoreEntry> items) {
        // A null list is ignored and the current entries stay. Otherwise the contents are replaced
        // by a copy of the given items.
        if (items != null) {
            entries.clear();
            entries.addAll(items);
            notifyDataSetChanged();
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    public MediaStoreEntry getEntry(int position) {
        return entries.get(position);
    }

    /**
     * Returns a new list, so changes made by the caller don't reach the adapter without a notify.
     */
    public ArrayList<MediaStoreEntry> copyEntries() {
        return new ArrayList<>(entries);
    }
}
