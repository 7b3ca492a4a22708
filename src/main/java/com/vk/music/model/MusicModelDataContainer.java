/*
 * Holds a model's title, subtitle, description, tracks, playlists and hasMore flag, and turns them
 * into a byte stream and back through Serializer. CREATOR rebuilds an instance through the private
 * constructor, which reads the fields in the same order serializeTo writes them. The fields have
 * package access and carry no other logic.
 */
package com.vk.music.model;

import com.vk.core.serialize.Serializer;
import com.vk.music.dto.Playlist;

import java.util.ArrayList;

import sova.x.audio.MusicTrack;

public class MusicModelDataContainer extends Serializer.StreamParcelableAdapter {
        public static final Serializer.Creator<MusicModelDataContainer> CREATOR = new Serializer.CreatorAdapter<MusicModelDataContainer>() {
            @Override
            public final MusicModelDataContainer createFromSerializer(Serializer serializer) {
                return new MusicModelDataContainer(serializer, (byte) 0);
            }

            @Override
            public final MusicModelDataContainer[] newArray(int i) {
                return new MusicModelDataContainer[i];
            }
        };
        String description;
        ArrayList<Playlist> playlists;
        String subtitle;
        String title;
        ArrayList<MusicTrack> tracks;
        /**
         * Defaults to true, so a freshly created container reports that more data may follow until
         * a load says otherwise.
         */
        boolean hasMore = true;

        MusicModelDataContainer(Serializer serializer, byte b) {
            this(serializer);
        }

        public MusicModelDataContainer() {
        }

    private MusicModelDataContainer(Serializer serializer) {
            // Reads in the same order serializeTo writes: hasMore, title, subtitle, description,
            // tracks, playlists. Adding a field means adding it at the same position in both
            // methods.
            this.hasMore = serializer.readBoolean();
            this.title = serializer.readString();
            this.subtitle = serializer.readString();
            this.description = serializer.readString();
            this.tracks = serializer.readArrayList(MusicTrack.class.getClassLoader());
            this.playlists = serializer.readArrayList(Playlist.class.getClassLoader());
        }

        @Override
        public final void serializeTo(Serializer serializer) {
            // Writes the two lists last, after all the scalar fields, and the constructor expects
            // exactly this layout.
            serializer.writeBoolean(this.hasMore);
            serializer.writeString(this.title);
            serializer.writeString(this.subtitle);
            serializer.writeString(this.description);
            serializer.writeList(this.tracks);
            serializer.writeList(this.playlists);
        }
    }
