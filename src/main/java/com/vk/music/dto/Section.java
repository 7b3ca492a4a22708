/*
 * Builds a catalog block from API JSON or a Serializer stream and writes it back with serializeTo.
 * The JSON path always leaves a non-null track list and skips entries that are not objects, while
 * the stream path restores whatever list was written. type is stored on the stream by its enum
 * ordinal, so the order of the enum constants is part of the stream format.
 */
package com.vk.music.dto;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.x.audio.MusicTrack;

/**
 * One block of the music catalog (recommendations, popular ...): a titled list of tracks. source
 * names the block to the player and the stats; playerId is the player state it plays in.
 */
public final class Section extends Serializer.StreamParcelableAdapter {

    /** The API's block types; the names are the API's strings. */
    public enum Type {
        audios, audios_special, unknown;

        @NonNull
        static Type parse(@Nullable String s) {
            for (Type t : values()) {
                if (t.name().equals(s)) return t;
            }
            return unknown;
        }
    }

    public int id;
    public String title;
    @NonNull public Type type = Type.unknown;
    @Nullable public String source;
    @Nullable public String playerId;
    @Nullable public ArrayList<MusicTrack> tracks;

    public Section(@NonNull JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        type = Type.parse(json.optString("type"));
        source = json.optString("source", null);
        // playerId falls back to source when player_id is absent, so both are null when neither
        // key is present.
        playerId = json.optString("player_id", source);
        JSONArray items = json.optJSONArray("audios");
        tracks = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null) tracks.add(new MusicTrack(o));
            }
        }
    }

    private Section(@NonNull Serializer s) {
        id = s.readInt();
        title = s.readString();
        // Indexes values() by the stored ordinal; reordering the constants or inserting one before
        // existing ones changes what old streams decode to.
        type = Type.values()[s.readInt()];
        source = s.readString();
        playerId = s.readString();
        tracks = s.readArrayList(MusicTrack.CREATOR);
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeString(title);
        s.writeInt(type.ordinal());
        s.writeString(source);
        s.writeString(playerId);
        s.writeList(tracks);
    }

    public static final Serializer.Creator<Section> CREATOR = new Serializer.CreatorAdapter<Section>() {
        @Override
        public Section createFromSerializer(Serializer s) {
            return new Section(s);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}
