package com.vk.dto.stories.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sova.api.Group;

public class StoryOwnerTest {

    /** A verified community's story is the user's own only when the user administers the community. */
    @Test
    public void verifiedCommunityIsOwnedOnlyWhenAdministered() {
        Group group = new Group();
        group.id = 42;
        group.verifyInfo.setVerified(true);
        assertFalse(new StoryOwner(group).isOwnedByMe());
        group.isAdmin = true;
        assertTrue(new StoryOwner(group).isOwnedByMe());
    }
}
