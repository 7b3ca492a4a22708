/*
 * Describes a server photo stored in several sizes keyed by a one-letter type. It converts to and
 * from the Photo DTO and the common Image model, and picks which size to load for a given view.
 * Constructors fill imagesByType and derive aspectRatio from the "x" entry; some also derive
 * imageUrl and thumbUrl. setSize chooses sizeType from the view size, and getSelectedUrl,
 * getImageUrl, bindView and toPhoto all read the URL of that chosen size. serializeTo writes the
 * image count, one record per size, then the scalar fields, and CREATOR reads them in the same
 * order.
 */
package sova.x.attachments;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.serialize.Serializer;
import com.vk.core.util.Screen;
import com.vk.dto.common.ImageSize;
import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sova.x.R;
import sova.x.Density;
import sova.x.ui.FlowLayout;
import sova.app.utils.L;

public class PhotoAttachment
        extends Attachment
        implements com.vk.dto.common.Image.ConvertToImage, AttachmentBinder, DialogMigration, BaseAttachment {
    public static final Serializer.Creator<PhotoAttachment> CREATOR = new Serializer.CreatorAdapter<PhotoAttachment>() {
        @Override
        public final PhotoAttachment createFromSerializer(Serializer paramSerializer) {
            // Each image record is a type code read as an int and cast back to char, then the URL,
            // width and height, matching serializeTo.
            int count = paramSerializer.readInt();
            Image[] images = new Image[count];
            for (int i = 0; i < count; i++) {
                images[i] = new Image(
                        (char) paramSerializer.readInt(),
                        paramSerializer.readString(),
                        paramSerializer.readInt(),
                        paramSerializer.readInt()
                );
            }
            // Java evaluates arguments left to right, so these reads consume ownerId, photoId,
            // albumId, text, accessKey, postId, caption, position, latitude and longitude in the
            // order serializeTo wrote them.
            return new PhotoAttachment(
                    images,
                    paramSerializer.readInt(),
                    paramSerializer.readInt(),
                    paramSerializer.readInt(),
                    paramSerializer.readString(),
                    paramSerializer.readString(),
                    paramSerializer.readInt(),
                    paramSerializer.readString(),
                    paramSerializer.readInt(),
                    paramSerializer.readDouble(), paramSerializer.readDouble()
            );
        }

        @Override
        public final PhotoAttachment[] newArray(int paramInt) {
            return new PhotoAttachment[paramInt];
        }
    };

    /**
     * Keys are the type char turned into a one-character string, so 'x' becomes "x". A later image
     * of the same type replaces an earlier one.
     */
    public HashMap<String, Image> imagesByType = new HashMap<String, Image>();
    /**
     * Starts as "m" and is changed only by setSize.
     */
    public String sizeType;
    public String thumbUrl;
    public String imageUrl;
    public int photoId;
    public int ownerId;
    public int albumId;
    public String accessKey;
    public int postId;
    public String caption;
    public int position;
    public String text;
    /**
     * -1 means unknown, used when no usable "x" size exists.
     */
    public float aspectRatio;

    public int viewWidth;
    public int viewHeight;

    public boolean centerCrop;

    public boolean stretchX;
    public boolean stretchY;

    public long timestamp;

    public double latitude;
    public double longitude;

    public String label;

    /**
     * Requires an "m" entry, because thumbUrl is read from it unconditionally. imageUrl stays null
     * when there is no "x" entry.
     */
    public PhotoAttachment(HashMap<String, Image> images, int ownerId,
                           int photoId, int albumId, String text) {
        this.sizeType = "m";
        this.latitude = -9000.0D;
        this.longitude = -9000.0D;
        this.imagesByType.putAll(images);
        this.photoId = photoId;
        this.ownerId = ownerId;
        this.albumId = albumId;
        this.text = text;
        Image image = this.imagesByType.get("x");
        // An "x" of 1280x960 gives 1.333. A missing entry or a zero dimension gives -1.
        if ((image != null) && (image.width > 0) && (image.height > 0)) {
            this.aspectRatio = ((float) image.width / image.height);
        } else {
            this.aspectRatio = -1.0F;
        }
        if (this.imagesByType.containsKey("x")) {
            // Picks the larger "y" URL on screens denser than the baseline or on large screens,
            // but only when a "y" entry exists.
            if (((Density.scale > 1.0F) || (Screen.isLargeScreen())) && (this.imagesByType.containsKey("y"))) {
                this.imageUrl = this.imagesByType.get("y").url;
            } else {
                this.imageUrl = this.imagesByType.get("x").url;
            }
        }
        this.thumbUrl = this.imagesByType.get("m").url;
    }

    public PhotoAttachment(Image[] images, int ownerId, int photoId, int albumId, String text, String accessKey, int postId, String caption, int position, double latitude, double longitude) {
        this.sizeType = "m";
        this.latitude = -9000.0D;
        this.longitude = -9000.0D;
        for (Image image : images) {
            // Images with a null URL are dropped, so they never reach the map or later
            // serialization.
            if (image.url != null) {
                this.imagesByType.put(image.type + "", image);
            }
        }
        this.photoId = photoId;
        this.ownerId = ownerId;
        this.albumId = albumId;
        this.text = text;
        this.accessKey = accessKey;
        this.postId = postId;
        this.caption = caption;
        this.position = position;

        Image image = this.imagesByType.get("x");
        if (image != null && image.width > 0 && image.height > 0) {
            this.aspectRatio = ((float) image.width / image.height);
        } else {
            this.aspectRatio = -1.0F;
        }
        if (this.imagesByType.containsKey("x")) {
            if (((Density.scale > 1.0F) || (Screen.isLargeScreen())) && (this.imagesByType.containsKey("y"))) {
                this.imageUrl = this.imagesByType.get("y").url;
            } else {
                this.imageUrl = this.imagesByType.get("x").url;
            }
        } else {
            // Missing "x" or "m" entries fall back to a fixed placeholder URL instead of leaving
            // the fields null.
            this.imageUrl = "http://vk.com/images/x_null.gif";
        }
        if (this.imagesByType.containsKey("m")) {
            this.thumbUrl = this.imagesByType.get("m").url;
        } else {
            this.thumbUrl = "http://vk.com/images/x_null.gif";
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public PhotoAttachment(String smallUrl, String fullUrl, int ownerId, int photoId, int albumId) {
        this(smallUrl, fullUrl, ownerId, photoId, albumId, null);
    }

    /**
     * Builds only "m" and "x" entries with zero dimensions, so aspectRatio ends up -1.
     */
    public PhotoAttachment(String smallUrl, String fullUrl, int ownerId, int photoId, int albumId, int postId) {
        this(new Image[]{new Image('m', smallUrl, 0, 0), new Image('x', fullUrl, 0, 0)},
                ownerId, photoId, albumId, null, null, postId, "", 0, -9000.0D, -9000.0D);
    }

    public PhotoAttachment(String smallUrl, String fullUrl, int ownerId, int photoId, int albumId, String text) {
        this(new Image[]{new Image('m', smallUrl, 0, 0), new Image('x', fullUrl, 0, 0)},
                ownerId, photoId, albumId, text, null, 0, "", 0, -9000.0D, -9000.0D);
    }

    /**
     * Unlike the other constructors, this one leaves imageUrl and thumbUrl null and relies on
     * imagesByType for URLs.
     */
    public PhotoAttachment(Photo paramPhoto) {
        this.sizeType = "m";
        this.latitude = -9000.0D;
        this.longitude = -9000.0D;
        this.photoId = paramPhoto.id;
        this.ownerId = paramPhoto.ownerId;
        this.albumId = paramPhoto.albumId;
        this.accessKey = paramPhoto.accessKey;
        this.postId = paramPhoto.postId;
        this.text = paramPhoto.text;

        for (Photo.Size curr : paramPhoto.sizes) {
            Image img = new Image();
            img.height = curr.height;
            img.width = curr.width;
            img.url = curr.url;
            img.type = curr.type;
            this.imagesByType.put(img.type + "", img);
        }

        Image image = this.imagesByType.get("x");
        if ((image != null) && (image.width > 0) && (image.height > 0)) {
            this.aspectRatio = ((float) image.width / image.height);
        } else {
            this.aspectRatio = -1.0F;
        }
        this.caption = paramPhoto.caption;
        this.position = paramPhoto.position;
        this.latitude = paramPhoto.latitude;
        this.longitude = paramPhoto.longitude;
    }

    /**
     * The sizes list follows HashMap iteration order, not size order. selectedUrl depends on
     * whichever sizeType setSize last chose.
     */
    public static Photo toPhoto(PhotoAttachment paramPhotoAttachment) {
        Photo localPhoto = new Photo();
        localPhoto.imageUrl = paramPhotoAttachment.imageUrl;
        localPhoto.selectedUrl = paramPhotoAttachment.getSelectedUrl();
        localPhoto.albumId = paramPhotoAttachment.albumId;
        localPhoto.id = paramPhotoAttachment.photoId;
        localPhoto.ownerId = paramPhotoAttachment.ownerId;
        localPhoto.accessKey = paramPhotoAttachment.accessKey;
        localPhoto.postId = paramPhotoAttachment.postId;
        localPhoto.text = paramPhotoAttachment.text;
        localPhoto.caption = paramPhotoAttachment.caption;
        localPhoto.sizes = new ArrayList<>();
        Iterator<String> imagesByTypeIt = paramPhotoAttachment.imagesByType.keySet().iterator();
        for (; imagesByTypeIt.hasNext(); ) {
            Image img = paramPhotoAttachment.imagesByType.get(imagesByTypeIt.next());
            Photo.Image size = new Photo.Image();
            size.height = img.height;
            size.width = img.width;
            size.type = img.type;
            size.url = img.url;
            localPhoto.sizes.add(size);
        }
        localPhoto.position = paramPhotoAttachment.position;
        localPhoto.latitude = paramPhotoAttachment.latitude;
        localPhoto.longitude = paramPhotoAttachment.longitude;
        return localPhoto;
    }

    @Override
    public void serializeTo(Serializer paramSerializer) {
        Set<String> s = this.imagesByType.keySet();
        paramSerializer.writeInt(s.size());
        for (String current : s) {
            Image img = this.imagesByType.get(current);
            // Only the first character of each key is written, which is enough because every key
            // is built from a single char.
            paramSerializer.writeInt((int) current.charAt(0));
            paramSerializer.writeString(img.url);
            paramSerializer.writeInt(img.width);
            paramSerializer.writeInt(img.height);
        }
        paramSerializer.writeInt(this.ownerId);
        paramSerializer.writeInt(this.photoId);
        paramSerializer.writeInt(this.albumId);
        paramSerializer.writeString(this.text);
        paramSerializer.writeString(this.accessKey);
        paramSerializer.writeInt(this.postId);
        paramSerializer.writeString(this.caption);
        paramSerializer.writeInt(this.position);
        paramSerializer.writeDouble(this.latitude);
        paramSerializer.writeDouble(this.longitude);
    }

    @Override
    public final View createView(Context paramContext) {
        return getView(paramContext, null);
    }

    @Override
    public View getView(Context paramContext, View paramView) {
        // The passed-in view is ignored, and a "photo" view from obtainView is cast to
        // PhotoImageView.
        PhotoImageView item = (PhotoImageView) obtainView(paramContext, "photo");

        item.setImageResource(R.drawable.photo_placeholder);
        item.setId(1);

        item.setScaleType(this.centerCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

        // Falls back to 135x100 dp when setSize has not run. The defaults are written back into
        // the fields, so later calls keep them.
        if (this.viewWidth == 0) {
            this.viewWidth = Screen.dp(135);
        }
        if (this.viewHeight == 0) {
            this.viewHeight = Screen.dp(100);
        }
        item.setMinimumHeight(this.viewHeight);
        item.setMaxHeight(this.viewHeight);
        item.setMinimumWidth(this.viewWidth);
        item.setMaxWidth(this.viewWidth);
        item.setImageSize(this.viewWidth, this.viewHeight);

        FlowLayout.LayoutParams lp = FlowLayout.LayoutParams.create();
        if (this.stretchX || this.stretchY) {
            lp.fullWidth = this.stretchX;
            lp.fullHeight = this.stretchY;
        }
        item.setLayoutParams(lp);
        return item;
    }

    @Override
    public float getAspectRatio() {
        return this.aspectRatio;
    }

    @Override
    public final int getImageWidth(char paramChar) {
        // Returns the width of the "x" entry whatever letter is asked for, and 130 when there is
        // no "x". Entries built from URLs alone report 0.
        if (hasImages()) {
            if (imagesByType.containsKey("x")) {
                return this.imagesByType.get("x").width;
            }
        }
        return 130;
    }

    @Override
    @Nullable
    public final com.vk.dto.common.Image getImage() {
        // Wraps every stored size, in map order, into the common Image model, or returns null when
        // there are none.
        if (hasImages()) {
            List<ImageSize> imageSizes = new ArrayList<>();

            for (Map.Entry<String, Image> entry : imagesByType.entrySet()) {
                Image image = entry.getValue();
                imageSizes.add(new ImageSize(image.url, image.width, image.height));
            }

            return new com.vk.dto.common.Image(imageSizes);
        } else {
            return null;
        }
    }

    private boolean hasImages() {
        return imagesByType != null && !imagesByType.isEmpty();
    }

    @Override
    public final com.vk.dto.common.Image.ConvertToImage.Type getType() {
        return com.vk.dto.common.Image.ConvertToImage.Type.image;
    }

    // Picks the smallest available size that still covers the view.
    @Override
    public final void setSize(float paramFloat1, float paramFloat2, boolean paramBoolean1, boolean paramBoolean2) {
        // Worked case: a 200x150 view gives maxWH 200, and a "j" entry wins because 200 is under
        // 300. Without "j", the first of o, p, q and r whose width is at least 200 and height at
        // least 150 is used, and "x" otherwise. A 60x40 view picks "s" even when the map has no
        // "s".
        this.viewWidth = Math.round(paramFloat1);
        this.viewHeight = Math.round(paramFloat2);
        String str1 = "x";
        HashMap<String, Image> hashMap = this.imagesByType;
        int i = this.viewWidth;
        int j = this.viewHeight;
        int maxWH = Math.max(i, j);
        final String str2;
        if (maxWH <= 75) {
            str2 = "s";
        } else if (maxWH < 130) {
            str2 = "m";
        } else if ((hashMap.containsKey("j")) && (maxWH < 300)) {
            str2 = "j";
        } else if ((hashMap.containsKey("o")) && (hashMap.get("o").width >= i) && (hashMap.get("o").height >= j)) {
            str2 = "o";
        } else {
            if ((hashMap.containsKey("p")) && (hashMap.get("p").width >= i) && (hashMap.get("p").height >= j)) {
                str2 = "p";
            } else {
                if ((hashMap.containsKey("q")) && (hashMap.get("q").width >= i) && (hashMap.get("q").height >= j)) {
                    str2 = "q";
                } else {
                    if ((hashMap.containsKey("r")) && (hashMap.get("r").width >= i) && (hashMap.get("r").height >= j)) {
                        str2 = "r";
                    } else {
                        str2 = str1;
                    }
                }
            }
        }
        this.sizeType = str2;
        this.stretchX = paramBoolean1;
        this.stretchY = paramBoolean2;
        // Every sizing switches getView to CENTER_CROP.
        this.centerCrop = true;
    }

    @Nullable
    public final String getSelectedUrl() {
        if (!hasImages()) {
            return null;
        }
        try {
            // If sizeType has no entry, get returns null and the dereference throws. The catch
            // logs it and returns null instead.
            return imagesByType.get(sizeType).url;
        } catch (Exception e) {
            L.d(e, new Object[0]);
            return null;
        }
    }

    @Override
    public String toString() {
        // Produces, for example, photo100_200 without a caption or photo100_200_cap with one.
        return "photo" + this.ownerId + "_" + this.photoId + (this.caption != null ? "_" + this.caption : "");
    }

    @Override public final String getImageUrl() {
        return getSelectedUrl();
    }

    /**
     * The view must be a VKImageView, because it is cast and loaded with the selected size's URL.
     */
    @Override
    public void bindView(View v) {
        ((VKImageView) v).load(getSelectedUrl());
    }

    @Override
    public final FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }

    /**
     * One stored size. It is Serializable, and its type char is what the outer map keys on.
     */
    public static class Image
            implements Serializable {
        public char type;
        public String url;
        public int width;
        public int height;

        public Image() {
        }

        public Image(char paramChar, String paramString, int paramInt1, int paramInt2) {
            this.type = paramChar;
            this.url = paramString;
            this.width = paramInt1;
            this.height = paramInt2;
        }
    }

    public static class PhotoImageView
            extends VKImageView {
        public PhotoImageView(Context paramContext) {
            super(paramContext);
            // configureHierarchy runs from the constructor, so a subclass override replaces the
            // placeholder colour setup.
            configureHierarchy();
        }

        protected void configureHierarchy() {
            int i = R.color.photo_placeholder;
            setPlaceholderImage(i);
        }
    }

    public static final class TopCenterPhotoImageView
            extends PhotoImageView {
        public TopCenterPhotoImageView(Context paramContext) {
            super(paramContext);
        }

        @Override
        protected final void configureHierarchy() {
            // Focus point (0.5, 0) keeps the horizontal centre and the top edge when cropping. The
            // override does not call super, so no placeholder colour is set.
            setActualScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
            getHierarchy().setActualImageFocusPoint(new PointF(0.5F, 0.0F));
        }
    }
}
