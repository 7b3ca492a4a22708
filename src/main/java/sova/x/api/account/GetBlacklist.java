package sova.x.api.account;

import sova.api.ParsedRequest;
import sova.x.UserProfile;

/**
 * The users the signed-in user has blocked (account.getBanned), a page of them.
 */
public class GetBlacklist extends ParsedRequest<UserProfile> {

    public GetBlacklist(int offset, int count) {
        super("account.getBanned", UserProfile.PARSER);
        param("offset", offset).param("count", count);
        param("fields", "photo_100,screen_name");
    }
}
