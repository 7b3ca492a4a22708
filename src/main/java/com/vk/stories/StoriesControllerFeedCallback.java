/*
 * Handles the GetStories request that onUploadFinished sends. A result replaces the cached JSON
 * and posts event 101 with rebuilt default containers; errors are ignored.
 */
package com.vk.stories;

import com.vk.dto.stories.model.GetStoriesResponse;

import sova.api.ApiRequest2;
import sova.api.ResultListener;

final class StoriesControllerFeedCallback implements ResultListener<GetStoriesResponse> {
    @Override
    public void onResult(GetStoriesResponse response) {
        StoriesController.saveCachedStories(response.json);
        StoriesController.events.post(101, StoriesController.buildContainersDefault(response.stories));
    }

    @Override
    public void onError(ApiRequest2.ApiError error) {
    }
}
