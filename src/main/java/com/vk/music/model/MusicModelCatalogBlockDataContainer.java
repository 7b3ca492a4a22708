/*
 * Holds the paging state of a catalog section, meaning its title, tracks, offset and hasMore flag,
 * and turns it into a byte stream and back through Serializer. AudioCatalogModel stores it in the
 * cache and reads it back from there. CREATOR rebuilds an instance by reading the fields in the
 * same order serializeTo writes them.
 */
package com.vk.music.model;

import com.vk.core.serialize.Serializer;

import java.util.ArrayList;

import sova.x.audio.MusicTrack;

public class MusicModelCatalogBlockDataContainer extends Serializer.StreamParcelableAdapter {
        public static final Serializer.Creator<MusicModelCatalogBlockDataContainer> CREATOR = new Serializer.CreatorAdapter<MusicModelCatalogBlockDataContainer>() {
            @Override
            public final MusicModelCatalogBlockDataContainer createFromSerializer(Serializer serializer) {
                return new MusicModelCatalogBlockDataContainer(serializer, (byte) 0);
            }

            @Override
            public final MusicModelCatalogBlockDataContainer[] newArray(int i) {
                return new MusicModelCatalogBlockDataContainer[i];
            }
        };
        String title;
        ArrayList<MusicTrack> tracks;
        /**
         * Starts as true. AudioCatalogModel ANDs the first page's result into this flag, so only a
         * false here could block it.
         */
        boolean hasMore = true;
        int offset;

        /**
         * The unused byte parameter separates this constructor from the private one, so CREATOR
         * can reach the deserializing path.
         */
        MusicModelCatalogBlockDataContainer(Serializer serializer, byte b) {
            this(serializer);
        }

        public MusicModelCatalogBlockDataContainer() {
        }

    private MusicModelCatalogBlockDataContainer(Serializer serializer) {
            // The read order must match serializeTo exactly: boolean, int, string, then list.
            // Changing either side alone corrupts every field after the change.
            this.hasMore = serializer.readBoolean();
            this.offset = serializer.readInt();
            this.title = serializer.readString();
            this.tracks = serializer.readArrayList(MusicTrack.class.getClassLoader());
        }

        @Override
        public final void serializeTo(Serializer serializer) {
            serializer.writeBoolean(this.hasMore);
            serializer.writeInt(this.offset);
            serializer.writeString(this.title);
            serializer.writeList(this.tracks);
        }
    }
