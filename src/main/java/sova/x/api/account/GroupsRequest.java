package sova.x.api.account;

import sova.api.Group;
import sova.api.ParsedRequest;

/**
 * groups.get of the current user, extended: a VKList of the user's groups.
 */
public final class GroupsRequest extends ParsedRequest<Group> {

    public GroupsRequest() {
        super("groups.get", Group.PARSER);
        param("extended", 1);
    }
}
