/*
 * Fetches one page of group members with online status and photos, each parsed by
 * UserProfile.PARSER.
 */
package sova.api.groups;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class GetMembers extends ParsedRequest<UserProfile> {

	public GetMembers(int gid, int offset, int count, String filter) {
		super("groups.getMembers", UserProfile.PARSER);
		param("fields", "online,photo_50,photo_200,photo_100");
		param("group_id", gid).param("offset", offset).param("count", count);
		// A null filter leaves the parameter out.
		if (filter != null) param("filter", filter);
	}
}
