/*
 * Fetches one page of users invited to a group, from offset up to count, each parsed by
 * UserProfile.PARSER.
 */
package sova.api.groups;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class GetInvitedUsers extends ParsedRequest<UserProfile> {

	public GetInvitedUsers(int gid, int offset, int count) {
		super("groups.getInvitedUsers", UserProfile.PARSER);
		param("group_id", gid);
		param("fields", "photo_100,photo_200,photo_50,education,city");
		param("offset", offset);
		param("count", count);
	}
}
