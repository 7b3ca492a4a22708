/*
 * Supplies the photo and video grid of a message part to a ZhukovAdapter. Each cell's view type
 * comes from its attach's class, and a video or an image holder is inflated to match. Each cell's
 * size is the attach's own width and height, which the layout reads through getItemWidth and
 * getItemHeight. Binding hands each holder its attach together with the message, progress arrays
 * and listener that all cells share.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.photovideo;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.vk.im.engine.models.Image;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachImage;
import com.vk.im.engine.models.attaches.AttachVideo;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.views.image_zhukov.ZhukovAdapter;

import java.util.List;

/**
 * The cells of PhotoVideoBox's grid: a photo or a video cell per attach, in the attaches' order.
 * PhotoVideoBox sets the fields, then calls notifyDataChanged.
 */
final class LivePresenter2 extends ZhukovAdapter<MsgPartHolder> {
    /**
     * Item view types that createViewHolder switches on; any value other than TYPE_VIDEO gets an
     * image cell.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;

    private final LayoutInflater inflater;

    Msg msg;
    FwdMsg fwdMsg;
    List<Attach> attaches;
    SparseIntArray progressValues;
    SparseIntArray progressMaxValues;
    AdapterListener listener;

    LivePresenter2(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // With no list set yet, the grid has zero cells, so nothing reads the other fields.
        return attaches != null ? attaches.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every attach that is not an AttachVideo is given the image type, whatever its class.
        return attaches.get(position) instanceof AttachVideo ? TYPE_VIDEO : TYPE_IMAGE;
    }

    @Override
    public MsgPartHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VIDEO) {
            return new VideoPart(inflater.inflate(R.layout.vkim_msg_part_photovideo_video, parent, false));
        }
        return new ImagePart(inflater.inflate(R.layout.vkim_msg_part_photovideo_image, parent, false));
    }

    @Override
    public void bindViewHolder(MsgPartHolder holder, int position) {
        // All cells get the same msg, fwdMsg, progress arrays and listener; only the attach
        // differs per position.
        holder.bind(msg, fwdMsg, attaches.get(position), progressValues, progressMaxValues, listener);
    }

    @Override
    public int getItemWidth(int position) {
        Attach attach = attaches.get(position);
        if (attach instanceof AttachVideo) {
            return ((AttachVideo) attach).getWidth();
        }
        // A non-image attach, or an image with no first Image, reports a size of 0.
        Image image = attach instanceof AttachImage ? ((AttachImage) attach).getFirstImage() : null;
        return image != null ? image.getWidth() : 0;
    }

    @Override
    public int getItemHeight(int position) {
        Attach attach = attaches.get(position);
        if (attach instanceof AttachVideo) {
            return ((AttachVideo) attach).getHeight();
        }
        Image image = attach instanceof AttachImage ? ((AttachImage) attach).getFirstImage() : null;
        return image != null ? image.getHeight() : 0;
    }
}
