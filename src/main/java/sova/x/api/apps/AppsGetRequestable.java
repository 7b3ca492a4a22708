package sova.x.api.apps;

import sova.api.ParsedRequest;
import sova.x.UserProfile;

/**
 * The signed-in user's friends who can be sent a request to the game appId (apps.getFriendsList,
 * type "request"), all in one list.
 */
public class AppsGetRequestable extends ParsedRequest<UserProfile> {

    public AppsGetRequestable(int appId) {
        super("apps.getFriendsList", UserProfile.PARSER);
        param("app_id", appId);
        param("type", "request");
        param("extended", 1);
        param("fields", "photo_100");
    }
}
