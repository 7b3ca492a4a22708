package sova.api.groups;

import sova.api.ApiRequest;

public final class GroupsApproveRequest extends ApiRequest {

	/**
	 * Accepts one user's request to join one group.
	 */
	public GroupsApproveRequest(int gid, int uid) {
		super("groups.approveRequest");
		param("group_id", gid);
		param("user_id", uid);
	}
}
