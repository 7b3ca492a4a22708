/*
 * Models a sticker attachment and builds its view. The view either plays an animation or shows a
 * static image, and a tap selects the sticker or opens its details. canAnimate chooses the view
 * class in createView, and bindView checks it again to cast and load. Both calls therefore need
 * the same animation settings and animationUrl, or the cast fails. StickerCache supplies the
 * animation switches and the sticker items used for clicks and for image URL lookup. imageIndex,
 * image, stickerId, fallbackUrl and animationUrl round-trip through the Serializer, while animated
 * is recomputed on load.
 */
package sova.x.attachments;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.serialize.Serializer;
import com.vk.dto.common.NotificationImage;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.stickers.StickerCache;
import com.vk.stickers.StickerGridConfig;
import com.vk.stickers.views.StickerImageView;
import com.vk.stickers.views.animation.StickerAnimationView;

import sova.x.Density;
import sova.x.R;
import sova.x.fragments.stickers.StickersDetailsFragment;
import sova.x.ui.FlowLayout;

public class StickerAttachment extends Attachment implements AttachmentBinder {
    public static final Serializer.Creator<StickerAttachment> CREATOR = new Serializer.CreatorAdapter<StickerAttachment>() {
        @Override
        public final StickerAttachment[] newArray(int size) {
            return new StickerAttachment[size];
        }

        @Override
        public final StickerAttachment createFromSerializer(Serializer serializer) {
            return new StickerAttachment(serializer);
        }
    };
    /**
     * Used by getImageUrl only when there is no image and the cache has no item for stickerId.
     */
    public String fallbackUrl = null;
    public int imageIndex;
    public NotificationImage image;
    public int stickerId;
    public @Nullable String cacheKey;
    public boolean animated;
    public String animationUrl;
    /**
     * Not serialized; without it a tap on a downloaded sticker opens its details instead of
     * selecting it.
     */
    OnStickerListener listener;

    public interface OnStickerListener {
        void onStickerSelected(int stickerId);
    }

    /**
     * Unlike the other constructors, this one sets animated to true without asking StickerCache.
     */
    public StickerAttachment() {
        this.animated = true;
    }

    public StickerAttachment(int imageIndex, NotificationImage image, String animationUrl, int stickerId) {
        this.imageIndex = imageIndex;
        this.image = image;
        this.animationUrl = animationUrl;
        this.stickerId = stickerId;
        StickerCache.getInstance();
        this.animated = !StickerCache.isAnimationDisabled();
    }

    /**
     * Reads the fields in the order serializeTo writes them. animated is not stored, so it
     * reflects the cache's animation setting at load time.
     */
    public StickerAttachment(Serializer serializer) {
        this.imageIndex = serializer.readInt();
        this.image = (NotificationImage) serializer.readParcelable(NotificationImage.class.getClassLoader());
        this.stickerId = serializer.readInt();
        this.fallbackUrl = serializer.readString();
        this.animationUrl = serializer.readString();
        StickerCache.getInstance();
        this.animated = !StickerCache.isAnimationDisabled();
    }

    public final void setListener(OnStickerListener listener) {
        this.listener = listener;
    }

    @Override
    public final void serializeTo(Serializer serializer) {
        serializer.writeInt(this.imageIndex);
        serializer.writeParcelable(this.image);
        serializer.writeInt(this.stickerId);
        serializer.writeString(this.fallbackUrl);
        serializer.writeString(this.animationUrl);
    }

    @Override
    public final View createView(final Context context) {
        // The animated view is fixed to the grid size square, and both variants allow 8dp of extra
        // height.
        if (this.canAnimate()) {
            StickerAnimationView view = new StickerAnimationView(context);
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams();
            params.width = StickerGridConfig.size;
            params.height = StickerGridConfig.size;
            view.setLayoutParams(params);
            view.setMaxWidth(StickerGridConfig.size);
            view.setMaxHeight(StickerGridConfig.size + Density.dp(8.0F));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    StickerStockItem item = StickerCache.getInstance().getStickerItem(StickerAttachment.this.stickerId);
                    // A tap goes to the listener only when the sticker is in the cache,
                    // downloaded, and a listener is set. An unknown sticker opens its details by
                    // id. A known but not downloaded sticker, or one with no listener, opens its
                    // details with referrer "message".
                    if (item != null && StickerCache.getInstance().isDownloaded(item) && StickerAttachment.this.listener != null) {
                        StickerAttachment.this.listener.onStickerSelected(StickerAttachment.this.stickerId);
                    } else if (item == null) {
                        StickersDetailsFragment.showById(StickerAttachment.this.stickerId, "message", context);
                    } else {
                        item.setReferrer("message");
                        StickersDetailsFragment.show(item, context);
                    }

                }
            });
            return view;
        } else {
            StickerImageView stickerImageView = new StickerImageView(context);
            int w;
            int h;
            if (StickerGridConfig.size > StickerGridConfig.size) {
                w = StickerGridConfig.size;
                h = (int) ((float) (StickerGridConfig.size * w) / (float) StickerGridConfig.size);
            } else {
                h = StickerGridConfig.size;
                w = (int) ((float) (StickerGridConfig.size * h) / (float) StickerGridConfig.size);
            }
            // The static view's fixed size adds the same 8dp of height as the max-height limit.
            stickerImageView.setFixedSize(w, h + Density.dp(8.0F));
            stickerImageView.setPlaceholderImage(R.drawable.sticker_placeholder);
            stickerImageView.setActualScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            stickerImageView.setMaxWidth(StickerGridConfig.size);
            stickerImageView.setMaxHeight(StickerGridConfig.size + Density.dp(8.0F));
            stickerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    StickerStockItem item = StickerCache.getInstance().getStickerItem(StickerAttachment.this.stickerId);
                    if (item != null && StickerCache.getInstance().isDownloaded(item) && StickerAttachment.this.listener != null) {
                        StickerAttachment.this.listener.onStickerSelected(StickerAttachment.this.stickerId);
                    } else if (item == null) {
                        StickersDetailsFragment.showById(StickerAttachment.this.stickerId, "message", context);
                    } else {
                        item.setReferrer("message");
                        StickersDetailsFragment.show(item, context);
                    }

                }
            });
            return stickerImageView;
        }
    }

    @Override
    public final View getView(Context context, View view) {
        // The passed view is ignored, so a new view is built on every call.
        return this.createView(context);
    }

    @Override
    public final void bindView(View view) {
        // The cast relies on createView having made the matching view class.
        if (this.canAnimate()) {
            ((StickerAnimationView) view).loadAnimation(this.animationUrl, false, this.imageIndex);
        } else {
            ((StickerImageView) view).loadSticker(this.getImageUrl(), this.imageIndex);
        }

    }

    private boolean canAnimate() {
        // Animation needs the global cache switch, a non-empty animationUrl and this instance's
        // animated flag all at once.
        return StickerCache.getInstance().isAnimationEnabled() && !TextUtils.isEmpty(this.animationUrl) && this.animated;
    }

    @Override
    public final FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public final String getImageUrl() {
        // The lookup falls back from the attached image at grid size, to the cached item's URL for
        // imageIndex, to fallbackUrl, which may be null.
        if (this.image != null) {
            return this.image.findUrl(StickerGridConfig.size);
        } else {
            StickerStockItem item = StickerCache.getInstance().getStickerItem(this.stickerId);
            if (item != null) {
                return item.getStickerUrl(this.imageIndex, StickerGridConfig.size);
            } else {
                return this.fallbackUrl;
            }
        }
    }
}
