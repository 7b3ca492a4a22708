/*
 * Builds a groups.invite call for a single user id and group id.
 */
package sova.api.groups;

import sova.api.ApiRequest;

public final class InviteUsers extends ApiRequest {

	public InviteUsers(int gid, int uid) {
		super("groups.invite");
		param("group_id", gid);
		param("user_id", uid);
	}
}
