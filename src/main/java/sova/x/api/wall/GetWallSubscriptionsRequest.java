/*
 * Requests one page of wall subscriptions through the execute.getWallSubscriptions method, and
 * UserProfile.PARSER turns the reply into UserProfile objects.
 */
package sova.x.api.wall;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class GetWallSubscriptionsRequest extends ParsedRequest<UserProfile> {

    public GetWallSubscriptionsRequest(int offset, int count) {
        super("execute.getWallSubscriptions", UserProfile.PARSER);
        param("offset", offset);
        param("count", count);
    }
}
