package sova.x.api.filters;

import java.util.ArrayList;
import java.util.List;

import sova.x.UserProfile;

/**
 * Lists of users and communities that the viewer filters out.
 */
public class UserFilterList {

    /** Who is hidden from the live recommendations: users, and communities (as profiles with a negative uid). */
    public static class LiveAudienceState {
        public final List<UserProfile> users = new ArrayList<>();
        public final List<UserProfile> groups = new ArrayList<>();
    }
}
