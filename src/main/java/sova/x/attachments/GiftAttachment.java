/*
 * Shows a gift picture inside a message and reacts to taps. Gifts tied to a sticker pack lead to
 * buying or viewing that pack, and other gifts open the profile gifts screen. createView builds
 * the image view with a fixed size, getImageUrl picks a thumbnail by screen density, and bindView
 * loads it into that view. serializeTo and the Serializer constructor write and read the gift id,
 * thumbnail URLs and sticker id in that order.
 */
package sova.x.attachments;

import android.content.Context;
import android.view.View;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.serialize.Serializer;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.FragmentLauncher;
import com.vk.stickers.StickerCache;

import sova.x.Density;
import sova.x.R;
import sova.x.fragments.gifts.ProfileGiftsFragment;
import sova.x.fragments.stickers.StickersDetailsFragment;
import sova.x.ui.FlowLayout;

public class GiftAttachment extends Attachment implements AttachmentBinder {
    /**
     * When set, this listener receives the sticker id for buying. When it is null, taps only open
     * the pack details.
     */
    private StickerAttachment.OnStickerListener purchaseListener;
    public int giftId;
    public int stickerId;
    public String[] thumbUrls;

    public GiftAttachment() {
        super();
    }

    public GiftAttachment(final int giftId, final String[] thumbUrls, final int stickerId) {
        super();
        this.giftId = giftId;
        this.thumbUrls = thumbUrls;
        this.stickerId = stickerId;
    }

    public GiftAttachment(final Serializer serializer) {
        super();
        this.giftId = serializer.readInt();
        this.thumbUrls = serializer.readStringArray();
        this.stickerId = serializer.readInt();
    }

    public static final Serializer.Creator<GiftAttachment> CREATOR;

    @Override
    public final View createView(final Context context) {
        final VKImageView giftImg = new VKImageView(context) {
            @Override
            public final void onMeasure(final int n, final int n2) {
                // Every measure pass gives the same size, whatever the parent allows: half of 352
                // dp wide, and 8 dp taller than it is wide.
                this.setMeasuredDimension(Density.dp(352.0f) / 2, Density.dp(352.0f) / 2 + Density.dp(8.0f));
            }
        };
        giftImg.setPlaceholderImage(R.drawable.sticker_placeholder);
        giftImg.setActualScaleType(ScalingUtils.ScaleType.FIT_START);
        // A sticker id of 0 means the gift has no sticker pack.
        final boolean fromStickers = this.stickerId != 0;
        if (fromStickers) {
            // Starts loading the pack into the cache that the click handler later reads with
            // getStickerItem.
            StickerCache.getInstance().prefetch(this.stickerId);
            giftImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    final StickerStockItem stickerItem = StickerCache.getInstance().getStickerItem(stickerId);
                    boolean buy = true;
                    // Buying needs all three conditions: the pack is in the cache, it is
                    // available, and a listener is set. Otherwise an uncached pack is opened by
                    // id, and a cached one is opened with its item after its referrer is set to
                    // message.
                    if (stickerItem == null || !StickerCache.getInstance().isAvailable(stickerItem) || GiftAttachment.this.purchaseListener == null) {
                        buy = false;
                    }
                    if (buy) {
                        GiftAttachment.this.purchaseListener.onStickerSelected(stickerId);
                    }
                    else if (stickerItem == null) {
                        StickersDetailsFragment.showById(stickerId, "message", context);
                    }
                    else {
                        stickerItem.setReferrer("message");
                        StickersDetailsFragment.show(stickerItem, context);
                    }
                }
            });
        }
        else {
            giftImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    FragmentLauncher.start(ProfileGiftsFragment.class, context);
                }
            });
        }
        return giftImg;
    }

    @Override
    public final View getView(final Context context, final View view) {
        // Ignores the view passed in and always builds a new one.
        return this.createView(context);
    }

    @Override
    public final String getImageUrl() {
        // Screens with density above 1 use index 2 and others use index 1. thumbUrls therefore
        // needs at least three entries on dense screens and two on others, and index 0 is never
        // read.
        final int n = (Density.density > 1.0f) ? 2 : 1;
        return this.thumbUrls[n];
    }

    /**
     * Loads into the view directly, so the view must be the VKImageView built by createView.
     */
    @Override
    public final void bindView(final View view) {
        ((VKImageView)view).load(this.getImageUrl());
    }

    @Override
    public final FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }
    
    @Override
    public final void serializeTo(final Serializer serializer) {
        serializer.writeInt(this.giftId);
        serializer.writeStringArray(this.thumbUrls);
        serializer.writeInt(this.stickerId);
    }
    
    static {
        CREATOR = new Serializer.CreatorAdapter() {
            @Override
            public final Object createFromSerializer(final Serializer serializer) {
                return new GiftAttachment(serializer);
            }
            
            @Override
            public final Object[] newArray(final int n) {
                return new GiftAttachment[n];
            }
        };
    }
}
