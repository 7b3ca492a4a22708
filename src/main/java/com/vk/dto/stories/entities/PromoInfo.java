package com.vk.dto.stories.entities;

import com.vk.core.serialize.Serializer;

/**
 * The promo side of a story owner (StoryOwner): a name shown instead of the user's or group's.
 */
public class PromoInfo extends Serializer.StreamParcelableAdapter {
    private final String name;

    public PromoInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeString(name);
    }

    public static final Serializer.Creator<PromoInfo> CREATOR = new Serializer.CreatorAdapter<PromoInfo>() {
        @Override
        public PromoInfo createFromSerializer(Serializer s) {
            return new PromoInfo(s.readString());
        }

        @Override
        public PromoInfo[] newArray(int size) {
            return new PromoInfo[size];
        }
    };
}
