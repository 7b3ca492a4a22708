/*
 * Checks how StoriesController builds the stories row from the containers that GetStoriesResponse
 * parses, with user 1 signed in before each test. Uploads started through uploadPhotoStory stay in
 * the controller between calls and are merged into the next buildContainersDefault. For that
 * reason each upload test ends with clearStories, so its pending story does not leak into later
 * tests.
 */
package com.vk.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vk.auth.AuthSettings;
import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.dto.stories.model.StoryUploadParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

import com.vk.core.util.AppContextHolder;
import sova.x.auth.AuthSession;

/**
 * The stories row: the signed-in user's stories come first, and a story still uploading shows in the
 * user's own container, or in the community's when it is posted from a community.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoriesControllerTest {

    @Before
    public void signIn() {
        // Gives the static context holder Robolectric's application before any controller code
        // runs in the test.
        AppContextHolder.appContext = RuntimeEnvironment.application;
        // User id 1 is the "own" owner that every assertion below expects to find first in the
        // row.
        AuthSession.setSettings(new AuthSettings().setUserId(1).setAccessToken("tok").setName("Anna Owl"));
    }

    @Test
    public void ownStoriesComeFirst() throws Exception {
        // The JSON lists owner 5's stories before owner 1's. So when user 1 ends up first in the
        // row, that order comes from the controller and not from the input.
        GetStoriesResponse response = new GetStoriesResponse(new JSONObject("{\"count\":2,\"items\":["
                + "[{\"id\":10,\"owner_id\":5}],[{\"id\":11,\"owner_id\":1}]],"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Ivan\",\"last_name\":\"Fox\"},{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Owl\"}]}"));

        ArrayList<StoriesContainer> row = StoriesController.buildContainersDefault(response.stories);

        // There is one container per owner in the items, and no extra container, because nothing
        // is uploading.
        assertEquals(2, row.size());
        assertEquals(1, row.get(0).getOwnerId());
        assertTrue(row.get(0).isOwn());
        assertEquals(5, row.get(1).getOwnerId());
    }

    /**
     * No server stories are passed in, so the only container must come from the pending upload.
     */
    @Test
    public void uploadingStoryShowsInOwnContainer() throws Exception {
        // A real temporary file is the upload's source, and the local story must keep the same
        // file.
        File photo = File.createTempFile("story", ".jpg");
        StoriesController.uploadPhotoStory(photo, new StoryUploadParams().setFlagged(true));

        // The list is empty, so row.get(0) can exist only because the controller adds the user's
        // own container for the pending upload.
        ArrayList<StoriesContainer> row = StoriesController.buildContainersDefault(new ArrayList<StoriesContainer>());

        assertEquals(1, row.size());
        assertTrue(row.get(0).isOwn());
        assertEquals(1, row.get(0).stories.size());
        assertTrue(row.get(0).stories.get(0).local);
        assertEquals(photo, row.get(0).stories.get(0).sourceFile);
        // This drops the pending upload so that the later tests start with none.
        StoriesController.clearStories();
    }

    @Test
    public void uploadingCommunityStoryShowsInCommunityContainer() throws Exception {
        // The only server story belongs to owner -42, and the groups list names community 42,
        // "Cats".
        GetStoriesResponse response = new GetStoriesResponse(new JSONObject("{\"count\":1,\"items\":["
                + "[{\"id\":12,\"owner_id\":-42}]],\"groups\":[{\"id\":42,\"name\":\"Cats\"}]}"));
        File photo = File.createTempFile("story", ".jpg");
        // Target 42 posts to community 42, whose container has owner id -42, the same one that
        // holds story 12.
        StoriesController.uploadPhotoStory(photo, new StoryUploadParams().setFlagged(true).setTargetId(42));

        ArrayList<StoriesContainer> row = StoriesController.buildContainersDefault(response.stories);

        // Index 1 is expected because the own container still takes index 0 while it has no
        // stories.
        assertEquals(-42, row.get(1).getOwnerId());
        // The container holds server story 12 followed by the local upload, so the count is 1 + 1
        // = 2.
        assertEquals(2, row.get(1).stories.size());
        assertTrue(row.get(1).stories.get(1).local);
        // The community upload does not appear among the user's own stories.
        assertEquals(0, row.get(0).stories.size());
        StoriesController.clearStories();
    }
}
