/*
 * Fills in the parent story of linked story entries. For each entry whose parent id is set but
 * whose parent object is still null, it builds a request id and asks GetStoriesAndOwners for those
 * stories with their owners. It then indexes the returned stories by an owner_id key and attaches
 * each match to its entry through setParentStory. The callback, when given, gets true once matches
 * are applied or when nothing needed loading, and false when the request reports an error.
 */
package com.vk.stories;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.dto.stories.model.StoriesContainer;
import com.vk.dto.stories.model.StoriesHolder;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.dto.stories.model.StoryEntryExtended;
import com.vk.dto.stories.model.StoryOwner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sova.x.UserProfile;
import sova.api.Group;
import sova.x.api.stories.GetStoriesAndOwners;

public final class StoriesLoader {
    private static StoriesLoader instance;

    public static StoriesLoader getInstance() {
        if (instance == null) {
            instance = new StoriesLoader();
        }
        return instance;
    }

    public final void loadStories(final ArrayList<StoryEntry> stories, @Nullable final LoadCallback callback) {
        final ArrayList<String> storyIds = new ArrayList<>();
        final ArrayList<Integer> userIds = new ArrayList<>();
        final ArrayList<Integer> groupIds = new ArrayList<>();

        final ArrayList<StoryEntry> pendingItems = new ArrayList<>();
        for (StoryEntry story : stories) {
            // only linked stories that are not loaded yet are requested
            final boolean shouldUserIdLoad = story.parentStoryId != 0 && story.parentStory == null;
            if (shouldUserIdLoad) {
                // The request id is parentOwner_parentStory, with the access key added after
                // another underscore only when one is present; e.g. owner -5, story 12 and no key
                // give -5_12.
                storyIds.add(story.parentStoryOwnerId + "_" + story.parentStoryId
                        + (TextUtils.isEmpty(story.parentStoryAccessKey) ? "" : "_" + story.parentStoryAccessKey));
            }
        }

        // With no ids to ask for, success is reported at once and no request is made.
        if (storyIds.size() == 0 && userIds.size() == 0 && groupIds.size() == 0) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        new GetStoriesAndOwners(
                storyIds,
                userIds,
                groupIds
        ).toUiObservable().subscribe(new io.reactivex.functions.Consumer<Object>() {
            @Override
            public void accept(Object response) throws Exception {
                final StoriesHolder r = (StoriesHolder) response;
                final ArrayList<StoriesContainer> extendedStories = new ArrayList<>();

                for (StoryEntry story : pendingItems) {
                    // A negative owner id marks a group, so the group is looked up under the
                    // negated id: owner -42 reads groups.get(42).
                    if (story.ownerId < 0) {
                        final Group group = r.groups.get(-story.ownerId);
                        if (group != null) {
                            extendedStories.add(new StoriesContainer(new StoryOwner(group), story));
                        }
                    } else {
                        final UserProfile profile = r.profiles.get(story.ownerId);
                        if (profile != null) {
                            extendedStories.add(new StoriesContainer(new StoryOwner(profile), story));
                        }
                    }
                }

                // Containers returned by the server are added after the locally built ones, so for
                // an equal key their entries overwrite earlier ones in the map below.
                extendedStories.addAll(r.stories);

                final Map<String, StoryEntryExtended> map = new HashMap<>();

                for (StoriesContainer container : extendedStories) {
                    for (StoryEntry entry : container.stories) {
                        // The key is owner_id with no access key, the same shape
                        // applyExtendedEntries builds from a parent's owner and id, which is how
                        // results find their entries.
                        map.put(entry.ownerId + "_" + entry.id, new StoryEntryExtended(entry, container.getOwner()));
                    }
                }

                // The passed list is changed in place; entries whose key has no match keep their
                // current parent.
                applyExtendedEntries(stories, map);

                if (callback != null) {
                    callback.onResult(true);
                }
            }
        }, new io.reactivex.functions.Consumer() {
            @Override
            public void accept(Object e) throws Exception {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    private static void applyExtendedEntries(final ArrayList<StoryEntry> newEntries, final Map<String, StoryEntryExtended> extendedEntries) {
        for (StoryEntry entry : newEntries) {
            String key = entry.parentStoryOwnerId + "_" + entry.parentStoryId;
            if (extendedEntries.containsKey(key)) {
                entry.setParentStory(extendedEntries.get(key));
            }
        }
    }

    public interface LoadCallback {
        void onResult(boolean success);
    }
}
