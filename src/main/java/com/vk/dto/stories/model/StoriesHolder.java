/*
 * Bundles a list of story containers with the group and user profile lookups that accompany them;
 * the constructor leaves every field null.
 */
package com.vk.dto.stories.model;

import android.util.SparseArray;

import java.util.ArrayList;

import sova.x.UserProfile;
import sova.api.Group;

public final class StoriesHolder {

    public SparseArray<Group> groups;
    public SparseArray<UserProfile> profiles;
    public ArrayList<StoriesContainer> stories;

    public StoriesHolder() {

    }
}
