/*
 * Turns the "open_story" extra into an owner id and an API request, then hands one container of
 * the response to a single StoryView that fills the screen. Every failure path (no extra, an
 * unparsable owner, a null response, an API error, no container to show) closes the activity
 * instead. Activity pause and resume are passed on to the view so the story stops while the screen
 * is hidden.
 */
package com.vk.stories;

import android.os.Bundle;

import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.stories.view.StoryView;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.VKActivity;
import sova.x.api.stories.GetStories;
import sova.x.api.stories.GetStoriesById;

/**
 * A story opened by link (LinkOpener2): "open_story" is "ownerId" (that owner's stories) or
 * "ownerId_storyId" (that story). The stories play full screen; the screen closes after the last.
 */
public class StoryViewActivity extends VKActivity {
    private StoryView storyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storyView = new StoryView(this, StoriesController.SourceType.SNIPPET);
        storyView.host = this;
        storyView.setListener(new StoryView.Listener() {
            @Override
            public void onFinished() {
                finish();
            }
        });
        setContentView(storyView);

        String story = getIntent().getStringExtra("open_story");
        if (story == null) {
            finish();
            return;
        }
        final int ownerId;
        ApiRequest2 request;
        // Only an underscore after at least one character splits the value: "5_7" parses owner 5
        // and asks for story "5_7" by id, while "5" asks for all of owner 5's stories; "_7" leaves
        // sep at 0, so the whole string fails to parse and the activity closes.
        int sep = story.indexOf('_');
        try {
            ownerId = Integer.parseInt(sep > 0 ? story.substring(0, sep) : story);
        } catch (NumberFormatException e) {
            finish();
            return;
        }
        request = sep > 0 ? new GetStoriesById(story) : new GetStories(ownerId);
        request.setCallback(new ResultListener<GetStoriesResponse>() {
            @Override
            public void onResult(GetStoriesResponse response) {
                if (response == null || isFinishing()) {
                    finish();
                    return;
                }
                // The first container is the fallback; any container of the parsed owner replaces
                // it, and the last such one wins.
                StoriesContainer shown = response.stories.isEmpty() ? null : response.stories.get(0);
                for (StoriesContainer c : response.stories) {
                    if (c.getOwnerId() == ownerId) {
                        shown = c;
                    }
                }
                if (shown == null) {
                    finish();
                    return;
                }
                storyView.setContainer(shown);
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                finish();
            }
        }).exec();
    }

    @Override
    protected void onPause() {
        super.onPause();
        storyView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        storyView.resume();
    }
}
