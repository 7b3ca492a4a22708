/*
 * Builds a "stories.seenReplies" request for one story, given by owner and story id, with no
 * custom parsing.
 */
package sova.x.api.stories;

import sova.api.ApiRequest;

public final class MarkRepliesSeen extends ApiRequest {
    public MarkRepliesSeen(int ownerId, int storyId) {
        super("stories.seenReplies");
        addParam("owner_id", ownerId);
        addParam("story_id", storyId);
    }
}
