/*
 * Holds the sizes of one picture as a list of ImageSize, built from a JSON array or read back from
 * a Serializer through CREATOR, and written out with writeList. Lookups scan the list for the size
 * nearest a wanted width or height. The aspect ratio comes from the last size in the list.
 */
package com.vk.dto.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Image extends Serializer.StreamParcelableAdapter {
    /**
     * Rebuilds an Image through the Serializer constructor, which reads back the list that
     * serializeTo wrote.
     */
    public static final Serializer.Creator<Image> CREATOR = new Serializer.CreatorAdapter() {
        @Override
        public final Image createFromSerializer(@NonNull Serializer serializer) {
            return new Image(serializer);
        }

        @Override
        @NonNull
        public final Image[] newArray(int i) {
            return new Image[i];
        }
    };
    private final List<ImageSize> sizes;

    /**
     * A null array gives an empty list and entries that are not objects are skipped. An entry that
     * ImageSize cannot parse throws JSONException and stops the whole build.
     */
    public Image(JSONArray jSONArray) throws JSONException {
        this.sizes = new ArrayList();
        for (int i = 0; jSONArray != null && i < jSONArray.length(); i++) {
            JSONObject optJSONObject = jSONArray.optJSONObject(i);
            if (optJSONObject != null) {
                this.sizes.add(new ImageSize(optJSONObject));
            }
        }
    }

    /**
     * The list is stored as given, not copied, so later changes to the caller's list show up here.
     */
    public Image(List<ImageSize> list) {
        this.sizes = list;
    }

    @Nullable
    public final ImageSize findClosestByWidth(int i) {
        // Never restricts the pick to growing sizes, and ties do not replace the pick, so among
        // equally near widths the first one in the list wins.
        return findClosestSizeInternal(i, true, false);
    }

    /**
     * Matches by height. With z, a candidate replaces the pick only if it is both taller and nearer to i.
     */
    @Nullable
    public final ImageSize findClosestSize(int i, boolean z) {
        return findClosestSizeInternal(i, false, z);
    }

    /**
     * Only the last size counts; for example, a last size of 1280x720 gives 1280 / 720, about
     * 1.78.
     */
    public final float getAspectRatio() {
        ImageSize imageSize;
        List<ImageSize> list = this.sizes;
        if (list != null && !list.isEmpty()) {
            List<ImageSize> list2 = this.sizes;
            imageSize = list2.get(list2.size() - 1);
        } else {
            imageSize = null;
        }
        // Returns -1 when there is no size or either side is 0, which also avoids dividing by
        // zero.
        return (imageSize == null || imageSize.getWidth() == 0 || imageSize.getHeight() == 0) ? -1.0f : (float) imageSize.getWidth() / imageSize.getHeight();
    }

    public final boolean isEmpty() {
        return this.sizes.isEmpty();
    }

    @Override
    public final void serializeTo(@NonNull Serializer serializer) {
        serializer.writeList(this.sizes);
    }

    // Picks the size whose width (z) or height (!z) is nearest to i; with z2 only growing sizes may replace the current pick.
    @Nullable
    private ImageSize findClosestSizeInternal(int i, boolean z, boolean z2) {
        // On an empty list the loop never runs and null is returned.
        ImageSize imageSize = null;
        for (ImageSize imageSize2 : this.sizes) {
            // Example with widths 800 then 400 and target 500, using width: without z2, 400 is 100
            // away against 300, so it replaces 800; with z2, 400 is not wider than 800, so 800
            // stays.
            if (imageSize == null || ((z2 ? z ? imageSize.getWidth() < imageSize2.getWidth() : imageSize.getHeight() < imageSize2.getHeight() : true) && Math.abs((z ? imageSize2.getWidth() : imageSize2.getHeight()) - i) < Math.abs((z ? imageSize.getWidth() : imageSize.getHeight()) - i))) {
                imageSize = imageSize2;
            }
        }
        return imageSize;
    }

    public Image(Serializer serializer) {
        // readList uses ImageSize.CREATOR for each element, in the same order serializeTo wrote
        // them.
        this(serializer.readList(ImageSize.CREATOR));
    }

    /**
     * Implementers expose a possibly null Image together with a Type, which the Type tables in
     * other files number for switches.
     */
    public interface ConvertToImage {

        public enum Type {
            image,
            video,
            gif,
            live
        }

        @Nullable
        Image getImage();

        Type getType();
    }
}
