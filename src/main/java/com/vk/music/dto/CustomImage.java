/*
 * Describes a music image card with a title, subtitle, url, an Image and an optional Meta, created
 * from JSON through jsonCreator or from a Serializer stream through CREATOR. Meta is parsed and
 * serialized through its own jsonCreator and stream methods, so this class nests it as one object
 * instead of copying its fields.
 */
package com.vk.music.dto;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;
import com.vk.dto.common.Image;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.data.JsonParser;

public class CustomImage extends Serializer.StreamParcelableAdapter {

    public static final Serializer.Creator<CustomImage> CREATOR = new Serializer.Creator<CustomImage>() {
        @Override
        public final CustomImage createFromSerializer(@NonNull final Serializer serializer) {
            return new CustomImage(serializer);
        }

        @Override
        public final CustomImage[] newArray(final int size) {
            return new CustomImage[size];
        }
    };

    public static final JsonParser<CustomImage> jsonCreator = new JsonParser<CustomImage>() {
        @Override
        public final CustomImage parse(final JSONObject json) throws JSONException {
            return new CustomImage(json);
        }
    };

    public final String title;
    public final String subtitle;
    public final String url;
    public final Image image;
    @Nullable
    public final Meta meta;

    /**
     * Reads fields in exactly the order serializeTo writes them: three strings, then image,
     * then meta. Any change on one side must be mirrored on the other.
     */
    public CustomImage(final Serializer serializer) {
        title = serializer.readString();
        subtitle = serializer.readString();
        url = serializer.readString();
        image = serializer.readStreamParcelable(Image.class.getClassLoader());
        meta = serializer.readStreamParcelable(Meta.class.getClassLoader());
    }

    public CustomImage(JSONObject json) throws JSONException {
        // optString yields an empty string rather than null when a key is absent, so the three
        // text fields are non-null after JSON parsing.
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        url = json.optString("url");
        image = new Image(json.optJSONArray("image"));
        // meta is the only field marked @Nullable, and it is looked up by its key through
        // Meta.jsonCreator.
        meta = JsonParser.optObject(json, "meta", Meta.jsonCreator);
    }

    @Override
    public final void serializeTo(final Serializer serializer) {
        serializer.writeString(title);
        serializer.writeString(subtitle);
        serializer.writeString(url);
        serializer.writeStreamParcelable(image);
        serializer.writeStreamParcelable(meta);
    }

    @Override
    public String toString() {
        // Only title and url are shown, so a card titled Top whose url is null prints as
        // CustomImage<Top, null>.
        return "CustomImage<" + title + ", " + url + ">";
    }
}
