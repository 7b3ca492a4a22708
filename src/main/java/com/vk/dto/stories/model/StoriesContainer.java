package com.vk.dto.stories.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.Group;
import sova.x.UserProfile;

/**
 * The stories of one owner, as one item of a stories list: either a JSON array of stories or an
 * object holding them under "stories".
 */
public class StoriesContainer {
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

    public final int getOwnerId() {
        return ownerId;
    }

    /** Containers are told apart by their owner. */
    public final int getId() {
        return ownerId;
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
