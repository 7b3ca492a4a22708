/*
 * Holds one rendition of a picture as an immutable URL, width and height. It is built from plain
 * values, from a JSON object or from a Serializer. serializeTo writes the url, then the width,
 * then the height, and the Serializer constructor reads them back in that order, so the two must
 * change together.
 */
package com.vk.dto.common;

import com.vk.core.serialize.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSize extends Serializer.StreamParcelableAdapter {
    public static final Serializer.Creator<ImageSize> CREATOR = new Serializer.CreatorAdapter() {
        @Override
        public final ImageSize createFromSerializer(Serializer serializer) {
            return new ImageSize(serializer);
        }

        @Override
        public final ImageSize[] newArray(int i) {
            return new ImageSize[i];
        }
    };
    private final int height;
    private final String url;
    private final int width;

    public ImageSize(String str, int i, int i2) {
        this.url = str;
        this.width = i;
        this.height = i2;
    }

    public final int getHeight() {
        return this.height;
    }

    public final String getUrl() {
        return this.url;
    }

    public final int getWidth() {
        return this.width;
    }

    @Override
    public final void serializeTo(Serializer serializer) {
        serializer.writeString(this.url);
        serializer.writeInt(this.width);
        serializer.writeInt(this.height);
    }

    /** The same keys the JSON constructor reads: url, width, height. */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONException is swallowed here, so the caller always gets an object back. The JSON
            // constructor also accepts "src", but this method always writes "url".
            json.put("url", url).put("width", width).put("height", height);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public ImageSize(JSONObject jSONObject) throws JSONException {
        // Prefers "url" and falls back to "src"; when neither key is present, getString throws
        // JSONException.
        if (jSONObject.has("url")) {
            this.url = jSONObject.getString("url");
        } else {
            this.url = jSONObject.getString("src");
        }
        // Both keys must be present and convertible to int, or getInt throws JSONException.
        this.width = jSONObject.getInt("width");
        this.height = jSONObject.getInt("height");
    }

    public ImageSize(Serializer serializer) {
        // Java evaluates arguments left to right, so readString, readInt and readInt take the url,
        // width and height in the order serializeTo wrote them.
        this(serializer.readString(), serializer.readInt(), serializer.readInt());
    }
}
