/*
 * Fetches one page of groups.getRequests users for a group, with photo, city and education fields,
 * parsed by UserProfile.PARSER.
 */
package sova.api.groups;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class GetRequests extends ParsedRequest<UserProfile> {

	public GetRequests(int gid, int offset, int count) {
		super("groups.getRequests", UserProfile.PARSER);
		param("fields", "photo_50,photo_100,city,education");
		param("group_id", gid).param("offset", offset).param("count", count);
	}
}
