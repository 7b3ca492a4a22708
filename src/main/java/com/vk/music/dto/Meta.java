/*
 * Carries an icon tag and a content type, used as the optional meta of a CustomImage, parsed from
 * JSON or a Serializer stream and checked for a verified mark.
 */
package com.vk.music.dto;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.data.JsonParser;

public class Meta extends Serializer.StreamParcelableAdapter {

    public static final Serializer.Creator<Meta> CREATOR = new Serializer.Creator<Meta>() {
        @Override
        public final Meta createFromSerializer(@NonNull final Serializer serializer) {
            return new Meta(serializer);
        }

        @Override
        public final Meta[] newArray(final int size) {
            return new Meta[size];
        }
    };

    public static final JsonParser<Meta> jsonCreator = new JsonParser<Meta>() {
        @Override
        public final Meta parse(final JSONObject json) throws JSONException {
            return new Meta(json);
        }
    };

    @Nullable public String icon;
    @Nullable public String contentType;

    public Meta(final JSONObject json) {
        // When a key is absent, optString stores an empty string here rather than null.
        icon = json.optString("icon");
        contentType = json.optString("content_type");
    }

    public Meta(final Serializer serializer) {
        // Reads icon then contentType, mirroring the write order in serializeTo.
        icon = serializer.readString();
        contentType = serializer.readString();
    }

    @Override
    public final void serializeTo(final Serializer serializer) {
        serializer.writeString(icon);
        serializer.writeString(contentType);
    }

    public final boolean isVerified() {
        // Calling equals on the literal keeps this working when icon is null; only the exact
        // lowercase string verified returns true.
        return "verified".equals(icon);
    }
}
