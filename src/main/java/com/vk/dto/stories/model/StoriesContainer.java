package com.vk.dto.stories.model;

import com.vk.core.serialize.Serializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.Group;
import sova.x.UserProfile;

/**
 * The stories of one owner, as one item of a stories list: either a JSON array of stories or an
 * object holding them under "stories".
 */
public class StoriesContainer extends Serializer.StreamParcelableAdapter {
    private final int ownerId;
    private StoryOwner owner;
    public final ArrayList<StoryEntry> stories = new ArrayList<>();
    /** The story these stories reply to, when the list is a reply thread (StoriesController.buildContainers). */
    public StoryEntryExtended parentStory;

    public StoriesContainer(Object item) {
        JSONArray stories = item instanceof JSONArray ? (JSONArray) item : ((JSONObject) item).optJSONArray("stories");
        JSONObject first = stories != null ? stories.optJSONObject(0) : null;
        if (first != null) {
            ownerId = first.optInt("owner_id");
        } else {
            ownerId = item instanceof JSONObject ? ((JSONObject) item).optInt("owner_id") : 0;
        }
        if (stories != null) {
            for (int i = 0; i < stories.length(); i++) {
                JSONObject story = stories.optJSONObject(i);
                if (story != null) {
                    this.stories.add(new StoryEntry(story));
                }
            }
        }
    }

    public StoriesContainer(UserProfile profile, ArrayList<StoryEntry> stories) {
        this(new StoryOwner(profile), stories);
    }

    public StoriesContainer(Group group, ArrayList<StoryEntry> stories) {
        this(new StoryOwner(group), stories);
    }

    /** One story of its owner (a reply's parent story, StoryParentView / StoriesLoader). */
    public StoriesContainer(StoryOwner owner, StoryEntry story) {
        this(owner, new ArrayList<StoryEntry>());
        this.stories.add(story);
    }

    public StoriesContainer(StoryOwner owner, ArrayList<StoryEntry> stories) {
        this.owner = owner;
        this.ownerId = owner.getOwnerId();
        this.stories.addAll(stories);
    }

    private StoriesContainer(Serializer s) {
        ownerId = s.readInt();
        owner = s.readStreamParcelable(StoryOwner.class.getClassLoader());
        ArrayList<StoryEntry> list = s.readArrayList(StoryEntry.CREATOR);
        if (list != null) {
            stories.addAll(list);
        }
        parentStory = s.readStreamParcelable(StoryEntryExtended.class.getClassLoader());
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(ownerId);
        s.writeStreamParcelable(owner);
        s.writeList(stories);
        s.writeStreamParcelable(parentStory);
    }

    public static final Serializer.Creator<StoriesContainer> CREATOR = new Serializer.CreatorAdapter<StoriesContainer>() {
        @Override
        public StoriesContainer createFromSerializer(Serializer s) {
            return new StoriesContainer(s);
        }

        @Override
        public StoriesContainer[] newArray(int size) {
            return new StoriesContainer[size];
        }
    };

    public final int getOwnerId() {
        return ownerId;
    }

    /** Containers are told apart by their owner. */
    public final int getId() {
        return ownerId;
    }

    /** The story the container is previewed by: the first not seen, else the first. */
    public final StoryEntry getPreviewStory() {
        for (StoryEntry story : stories) {
            if (!story.seen) {
                return story;
            }
        }
        return stories.isEmpty() ? new StoryEntry() : stories.get(0);
    }

    /** The owner's name as the preview shows it; "" when unknown. */
    public final String getAuthorName() {
        String name = getOwner().getName();
        return name == null ? "" : name;
    }

    /** Stories of a promo owner (an advertisement). */
    public final boolean isAd() {
        return getOwner().promoInfo != null;
    }

    /** Own stories and ads can't be hidden from one's stories list. */
    public final boolean isHidingDisabled() {
        return isOwn() || isAd();
    }

    /** Who watched is shown to the owner of the stories only. */
    public final boolean canSeeViews() {
        return isOwn();
    }

    /** Someone else's stories that take replies. */
    public final boolean canReply() {
        if (isOwn()) {
            return false;
        }
        for (StoryEntry story : stories) {
            if (story.repliesEnabled) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasStories() {
        return !stories.isEmpty();
    }

    /** Some of the stories can still be watched (not expired). */
    public final boolean isActive() {
        for (StoryEntry story : stories) {
            if (!story.expired) {
                return true;
            }
        }
        return false;
    }

    /** Some of the stories are not seen yet: the container leads the list. */
    public final boolean isPrimary() {
        for (StoryEntry story : stories) {
            if (!story.seen) {
                return true;
            }
        }
        return false;
    }

    /** The user or group of these stories; a bare one by id when the answer named no such profile or group. */
    public final StoryOwner getOwner() {
        if (owner == null) {
            if (ownerId < 0) {
                Group group = new Group();
                group.id = -ownerId;
                owner = new StoryOwner(group);
            } else {
                UserProfile profile = new UserProfile();
                profile.uid = ownerId;
                owner = new StoryOwner(profile);
            }
        }
        return owner;
    }

    final void setOwner(StoryOwner owner) {
        this.owner = owner;
    }

    /** The signed-in user's own stories. */
    public final boolean isOwn() {
        return getOwner().isCurrentUser();
    }
}
