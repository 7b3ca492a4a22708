/*
 * Lists favourite users through "fave.getUsers" for an offset and count, asking for three photo
 * sizes and online status, parsed with UserProfile.PARSER.
 */
package sova.x.api.e;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class FaveGetUsersRequest extends ParsedRequest<UserProfile> {
    public FaveGetUsersRequest(int offset, int count) {
        super("fave.getUsers", UserProfile.PARSER);
        param("fields", "photo_100,photo_200,photo_50,online");
        param("offset", offset).param("count", count);
    }
}
