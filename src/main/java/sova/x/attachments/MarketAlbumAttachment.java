/*
 * Shows a market album as a photo tile with its title and goods count, and opens the album's
 * market screen when tapped. The constructor may set mWidth and mHeight for a size-less GIF cover,
 * and setLayoutSize overwrites them and sets the line-break flags. getView reads these fields to
 * size the image, the frame and the flow-layout params. getImageUrl picks the cover image for the
 * current mWidth, so loadImage depends on the size that is set before it. Only the album is
 * serialized, so a read-back copy loses layout sizes and line-break flags and keeps only the
 * constructor's GIF default.
 */
package sova.x.attachments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.core.serialize.Serializer;
import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKImageView;

import sova.x.R;
import sova.x.data.GoodAlbum;
import sova.x.fragments.market.MarketFragment;
import sova.x.ui.FixedSizeFrameLayout;
import sova.x.ui.FlowLayout;

public class MarketAlbumAttachment extends Attachment implements AttachmentBinder, DialogMigration {
    /**
     * Reads a single GoodAlbum parcelable, which matches the single write in serializeTo; the two
     * must stay in step.
     */
    public static final Serializer.Creator<MarketAlbumAttachment> CREATOR = new Serializer.CreatorAdapter<MarketAlbumAttachment>() {
        @Override
        public final MarketAlbumAttachment createFromSerializer(Serializer s) {
            return new MarketAlbumAttachment((GoodAlbum) s.readParcelable(GoodAlbum.class.getClassLoader()));
        }

        @Override
        public final MarketAlbumAttachment[] newArray(int size) {
            return new MarketAlbumAttachment[size];
        }
    };
    public boolean lineBreakAfter;
    public boolean lineBreakBefore;
    /**
     * The album's photo must be non-null, because the constructor calls getImageByType on it right
     * away.
     */
    GoodAlbum mAlbum;
    /**
     * Pixel height of the tile; 0 means not yet set, and getView then falls back to 100.
     */
    public int mHeight;
    /**
     * Pixel width of the tile; 0 means not yet set, and getView then falls back to 135.
     */
    public int mWidth;
    /**
     * Set only by setLayoutSize; nothing in this class reads it.
     */
    public boolean sizeSet;

    public MarketAlbumAttachment(GoodAlbum album) {
        this.mAlbum = album;
        Photo.Image image = this.mAlbum.photo.getImageByType('x');
        // GIF covers come without a size, so they get a default one
        if (image != null && image.width == 0 && image.height == 0 && image.url != null && image.url.endsWith(".gif")) {
            // The size is written into the photo's own Image object, so a 0x0 cover ending in
            // ".gif" becomes 432x249, and a later getImageWidth call also returns 432.
            image.width = 432;
            image.height = 249;
            this.mWidth = image.width;
            this.mHeight = image.height;
        }
    }

    @Override
    public final void loadImage(View view) {
        ((VKImageView) view.findViewById(R.id.attach_album_image)).load(getImageUrl());
    }

    @Override
    public final void serializeTo(Serializer s) {
        s.writeParcelable(this.mAlbum);
    }

    @Override
    public final View createView(Context context) {
        return getView(context, (View) null);
    }

    @Override
    public final View getView(Context context, View v) {
        PhotoAttachment.PhotoImageView image = (PhotoAttachment.PhotoImageView) obtainView(context, "market_album");
        image.setImageResource(R.drawable.photo_placeholder);
        image.setId(1);
        // Used when neither setLayoutSize nor the GIF case gave a size, for example a plain JPEG
        // cover before layout, which gets 135 by 100.
        if (this.mWidth == 0) {
            this.mWidth = 135;
        }
        if (this.mHeight == 0) {
            this.mHeight = 100;
        }
        // Setting the minimum and the maximum to the same values pins the image to exactly mWidth
        // by mHeight.
        image.setMinimumHeight(this.mHeight);
        image.setMaxHeight(this.mHeight);
        image.setMinimumWidth(this.mWidth);
        image.setMaxWidth(this.mWidth);
        image.setSize(this.mWidth, this.mHeight);
        FlowLayout.LayoutParams params = FlowLayout.LayoutParams.create();
        // The params keep their create() defaults unless at least one break flag is set.
        if (this.lineBreakBefore || this.lineBreakAfter) {
            params.breakBefore = this.lineBreakBefore;
            params.breakAfter = this.lineBreakAfter;
        }
        image.setLayoutParams(params);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The album is read through the outer instance at tap time, which gives the
                // owner's market screen filtered to this album id.
                new MarketFragment.Builder(MarketAlbumAttachment.this.mAlbum.ownerId).setAlbumId(MarketAlbumAttachment.this.mAlbum.id).open(v.getContext());
            }
        });
        image.setId(R.id.attach_album_image);
        View layout = Attachment.obtainView(context, "album");
        ((TextView) layout.findViewById(R.id.attach_title)).setText(this.mAlbum.title);
        ((TextView) layout.findViewById(R.id.attach_subtitle)).setText(context.getResources().getQuantityString(R.plurals.goods_count, this.mAlbum.count, new Object[]{Integer.valueOf(this.mAlbum.count)}));
        ((TextView) layout.findViewById(R.id.attach_duration)).setText(null);
        ViewGroup group = (ViewGroup) layout;
        // A reused "album" layout can still hold an ImageView at index 0 from earlier use;
        // removing it lets the new tile take that slot instead of stacking.
        if (group.getChildAt(0) instanceof ImageView) {
            group.removeViewAt(0);
        }
        // Index 0 places the image under the title views that the layout already holds.
        group.addView(image, 0);
        ((FixedSizeFrameLayout) layout).setSize(this.mWidth, this.mHeight);
        ((ImageView) layout.findViewById(R.id.attach_album_image)).setImageDrawable(new ColorDrawable(-855310));
        final View view = layout;
        // Narrow previews show only the duration line instead of the album info
        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                // The listener removes itself on its first call, so the width check runs once; a
                // later resize does not switch the info and duration rows back.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // Compares the laid-out width in pixels with Dimens.dp(120); a view narrower than
                // that shows the duration row and not the album info.
                if (view.getWidth() < me.brasavel.appkit.utils.Dimens.dp(120.0f)) {
                    view.findViewById(R.id.attach_album_info).setVisibility(4);
                    view.findViewById(R.id.attach_duration).setVisibility(0);
                } else {
                    view.findViewById(R.id.attach_album_info).setVisibility(0);
                    view.findViewById(R.id.attach_duration).setVisibility(4);
                }
                // Returning true lets this frame draw.
                return true;
            }
        };
        layout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        return layout;
    }

    @Override
    public final float getAspectRatio() {
        return 1.5f;
    }

    @Override
    public final String getImageUrl() {
        // Picks the photo size that matches mWidth, so after getView has applied the defaults the
        // choice is made for 135.
        return this.mAlbum.photo.getImageByWidth(this.mWidth).url;
    }

    @Override
    public final int getImageWidth(char size) {
        Photo.Image image = this.mAlbum.photo.getImageByType('x');
        // The size argument is ignored; the 'x' image width is used when it exists, otherwise the
        // current mWidth.
        return image != null ? image.width : this.mWidth;
    }

    @Override
    public final void setLayoutSize(float width, float height, boolean lineBreakBefore2, boolean lineBreakAfter2) {
        // Float layout sizes are rounded to the nearest pixel, e.g. 134.6 becomes 135.
        this.mWidth = Math.round(width);
        this.mHeight = Math.round(height);
        this.lineBreakBefore = lineBreakBefore2;
        this.lineBreakAfter = lineBreakAfter2;
        this.sizeSet = true;
    }
}
