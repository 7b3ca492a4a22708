/*
 * Builds a grid backed by a list of StickerItem, which load() fills from a store request for
 * purchased story stickers, keeping only active packs. The adapter reads that list directly; the
 * list changes only in the request callback, which then refreshes the whole grid. Each tap wraps
 * the sticker's id, its picture URL at display size and its animation URL in a StickerInfo for the
 * listener. A failed request closes the panel through onStickersClosed.
 */
package com.vk.attachpicker.stickers;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vk.core.util.Screen;
import com.vk.dto.stickers.StickerItem;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.store.StockItemsRequest;

/**
 * The story editor's sticker chooser: a grid of the stickers of the user's packs (loaded from the
 * store on load()). A tapped sticker goes to the listener.
 */
public class StickerPanel extends FrameLayout {
    /**
     * Columns of the grid; also the divisor of the parent width for the cell size.
     */
    private static final int COLUMNS = 4;

    /** One sticker as the editor loads it: its picture, its animation (may be null) and its id. */
    public static final class StickerInfo {
        public final int id;
        public final String url;
        public final String animationUrl;

        public StickerInfo(int id, String url, String animationUrl) {
            this.id = id;
            this.url = url;
            this.animationUrl = animationUrl;
        }

        /** What the editor reports the sticker's use under. */
        public String getLabel() {
            return String.valueOf(id);
        }
    }

    public interface StickerListener {
        void onStickerChosen(StickerInfo sticker);

        void onStickersClosed();

        void onImageChosen(String url);

        void onImageChosen(String url, int id);
    }

    private final StickerListener listener;
    private final RecyclerView list;
    private final ArrayList<StickerItem> stickers = new ArrayList<>();

    public StickerPanel(Context context, StickerListener listener) {
        super(context);
        this.listener = listener;
        // Translucent black (alpha 0xCC of 0xFF) dims the editor behind the grid.
        setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        list = new RecyclerView(context);
        list.setLayoutManager(new GridLayoutManager(context, COLUMNS));
        list.setAdapter(new Adapter());
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final void setTopPadding(int padding) {
        // Left, right and bottom padding are reset to 0.
        list.setPadding(0, padding, 0, 0);
    }

    /** Loads the stickers of the user's packs. */
    public final void load() {
        new StockItemsRequest("purchased", null, false, "story").setCallback(new ResultListener<Object>() {
            @Override
            public void onResult(Object result) {
                // Cleared first so that a repeated load replaces the grid rather than appending to
                // it.
                stickers.clear();
                // The result is cast to the response type of this request; stickers of inactive
                // packs are skipped.
                for (StickerStockItem pack : ((StockItemsRequest.StockItemsResponse) result).items) {
                    if (pack.isActive()) {
                        stickers.addAll(pack.stickers);
                    }
                }
                list.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                // On failure the listener is asked to close the panel.
                listener.onStickersClosed();
            }
        }).exec();
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            VKImageView image = new VKImageView(parent.getContext());
            // Square cells a quarter of the parent's width, e.g. 1080 px gives 270; before the
            // parent is laid out (width 0), a fixed 88 dp is used.
            int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS : Screen.dp(88);
            image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            int pad = Screen.dp(8);
            image.setPadding(pad, pad, pad, pad);
            // An anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final StickerItem sticker = stickers.get(position);
            // The URL is requested for 88 dp whatever the cell size, and this same URL is handed
            // to the listener.
            final String url = sticker.getImageUrl(Screen.dp(88));
            ((VKImageView) holder.itemView).load(url);
            // Set again on every bind so that a recycled cell reports the sticker it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStickerChosen(new StickerInfo(sticker.getStickerId(), url, sticker.getAnimationUrl()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }
    }
}
