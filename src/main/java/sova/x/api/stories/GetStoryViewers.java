/*
 * Requests one page of a story's viewers through "stories.getViewers", chosen by offset and count,
 * with extended profile fields. ParsedRequest is given UserProfile.PARSER, which turns each entry
 * into a UserProfile.
 */
package sova.x.api.stories;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class GetStoryViewers extends ParsedRequest<UserProfile> {
    public GetStoryViewers(int ownerId, int storyId, int offset, int count) {
        super("stories.getViewers", UserProfile.PARSER);
        addParam("owner_id", ownerId).addParam("story_id", storyId);
        addParam("offset", offset).addParam("count", count);
        addParam("fields", "name,screen_name,photo_50,photo_100,photo_200,sex,verified,can_write_private_message");
        addParam("photo_sizes", 1);
        addParam("extended", 1);
    }
}
