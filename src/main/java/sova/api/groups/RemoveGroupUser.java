/*
 * Builds a groups.removeUser call that removes one user id from one group.
 */
package sova.api.groups;

import sova.api.ApiRequest;

public final class RemoveGroupUser extends ApiRequest {

	public RemoveGroupUser(int gid, int uid) {
		super("groups.removeUser");
		param("group_id", gid);
		param("user_id", uid);
	}
}
