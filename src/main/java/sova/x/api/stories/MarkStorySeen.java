/*
 * Builds a "stories.markSeen" request for one story, tagged with the given source.
 */
package sova.x.api.stories;

import android.text.TextUtils;

import sova.api.ApiRequest;

public final class MarkStorySeen extends ApiRequest {
    public MarkStorySeen(int ownerId, long storyId, String accessKey, String source) {
        super("stories.markSeen");
        addParam("owner_id", ownerId);
        addParam("story_id", storyId);
        addParam("source", source);
        // The access key is sent only when it is non-null and non-empty; TextUtils.isEmpty counts
        // both cases as empty.
        if (!TextUtils.isEmpty(accessKey))
            addParam("access_key", accessKey);
    }

}
