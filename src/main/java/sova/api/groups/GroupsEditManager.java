package sova.api.groups;

import org.json.JSONObject;

import sova.api.ApiRequest;

/** groups.editManager: gives a community's manager another role ("moderator", "editor", "administrator"), or none (null) to remove them. */
public final class GroupsEditManager extends ApiRequest<Boolean> {

	public GroupsEditManager(int gid, int uid, String role) {
		super("groups.editManager");
		param("group_id", gid);
		param("user_id", uid);
		if (role != null) param("role", role);
	}

	@Override
	public Object parse(JSONObject response) {
		return parseBoolean(response);
	}
}
