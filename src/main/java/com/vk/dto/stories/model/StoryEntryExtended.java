/*
 * Pairs a story with its owner and writes the two through the Serializer stream, story first and
 * owner second; the creator reads them back in that same order, so serializeTo and
 * createFromSerializer must change together.
 */
package com.vk.dto.stories.model;

import com.vk.core.serialize.Serializer;

/**
 * A story together with its owner: the parent story of a reply (CreateStoryActivity's "parent_story"
 * extra, StoryUploadParams.getEntry()).
 */
public class StoryEntryExtended extends Serializer.StreamParcelableAdapter {
    private final StoryEntry story;
    private final StoryOwner owner;

    /**
     * Neither argument is checked here; StoryEntry's parent-story helpers test getStory() and
     * getOwner() for null before using them.
     */
    public StoryEntryExtended(StoryEntry story, StoryOwner owner) {
        this.story = story;
        this.owner = owner;
    }

    public final StoryEntry getStory() {
        return story;
    }

    public final StoryOwner getOwner() {
        return owner;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeStreamParcelable(story);
        s.writeStreamParcelable(owner);
    }

    public static final Serializer.Creator<StoryEntryExtended> CREATOR = new Serializer.CreatorAdapter<StoryEntryExtended>() {
        @Override
        public StoryEntryExtended createFromSerializer(Serializer s) {
            // Reads must mirror serializeTo exactly, story then owner.
            StoryEntry story = s.readStreamParcelable(StoryEntry.class.getClassLoader());
            StoryOwner owner = s.readStreamParcelable(StoryOwner.class.getClassLoader());
            return new StoryEntryExtended(story, owner);
        }

        @Override
        public StoryEntryExtended[] newArray(int size) {
            return new StoryEntryExtended[size];
        }
    };
}
