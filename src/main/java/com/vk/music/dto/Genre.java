/*
 * A music genre with a numeric id and a display name, created from JSON or a Serializer stream and
 * compared by both id and name.
 */
package com.vk.music.dto;

import android.support.annotation.NonNull;

import com.vk.core.serialize.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.data.JsonParser;

public class Genre extends Serializer.StreamParcelableAdapter {

    public static final Serializer.Creator<Genre> CREATOR = new Serializer.Creator<Genre>() {
        @Override
        public final Genre createFromSerializer(@NonNull final Serializer serializer) {
            return new Genre(serializer);
        }

        @Override
        public final Genre[] newArray(final int size) {
            return new Genre[size];
        }
    };

    public static final JsonParser<Genre> jsonCreator = new JsonParser<Genre>() {
        @Override
        public final Genre parse(final JSONObject json) throws JSONException {
            return new Genre(json);
        }
    };

    public int id;
    public String name;

    public Genre(JSONObject json) {
        // Absent keys give id 0 and an empty name rather than an exception.
        id = json.optInt("id");
        name = json.optString("name");
    }

    public Genre(Serializer serializer) {
        id = serializer.readInt();
        name = serializer.readString();
    }

    @Override
    public String toString() {
        return "Genre{" +
                "id=" + id +
                ", name=\"" + name + "\"" +
                '}';
    }

    @Override
    public final void serializeTo(final Serializer serializer) {
        // Writes id before name, the same order the Serializer constructor reads them back.
        serializer.writeInt(id);
        serializer.writeString(name);
    }

    @Override
    public int hashCode() {
        // Hashing on id alone stays consistent with equals, since equal genres share an id; genres
        // 5/Rock and 5/Pop get the same hash but do not compare equal.
        return id;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain Genre.
        if (that == null || getClass() != that.getClass())
            return false;

        Genre genre = (Genre) that;
        return id == genre.id && name.equals(genre.name);
    }
}
