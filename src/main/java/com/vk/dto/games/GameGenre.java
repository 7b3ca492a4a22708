/*
 * A games catalog genre read from JSON or from a Serializer stream. serializeTo and CREATOR write
 * and read id then name, and both sides must keep that order.
 */
package com.vk.dto.games;

import com.vk.core.serialize.Serializer;

import org.json.JSONObject;

/**
 * A genre of the games catalog (a tab of the catalog screen): its id and name.
 */
public class GameGenre extends Serializer.StreamParcelableAdapter {
    public int id;
    public String name;

    public GameGenre(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Missing keys give id 0 and an empty name, as optInt and optString default them.
     */
    public GameGenre(JSONObject o) {
        this(o.optInt("id"), o.optString("name"));
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeString(name);
    }

    public static final Serializer.Creator<GameGenre> CREATOR = new Serializer.CreatorAdapter<GameGenre>() {
        @Override
        public GameGenre createFromSerializer(Serializer s) {
            return new GameGenre(s.readInt(), s.readString());
        }

        @Override
        public GameGenre[] newArray(int size) {
            return new GameGenre[size];
        }
    };
}
