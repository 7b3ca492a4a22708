package sova.api.groups;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.UserProfile;
import sova.x.data.ResponseParser;
import sova.api.ParsedRequest;

public final class GroupsGetManagers extends ParsedRequest<UserProfile> {

	/**
	 * A page of the group's managers; each profile keeps its role ("creator", "administrator", "moderator",
	 * "editor") in extra under "role".
	 */
	public GroupsGetManagers(int gid, int offset, int count) {
		super("groups.getMembers", new ResponseParser<UserProfile>() {
			@Override
			public UserProfile parse(JSONObject json) throws JSONException {
				UserProfile profile = new UserProfile(json);
				profile.extra = new Bundle();
				profile.extra.putString("role", json.optString("role"));
				return profile;
			}
		});
		param("group_id", gid).param("filter", "managers");
		param("fields", "online,photo_100,photo_200,photo_50");
		param("offset", offset).param("count", count);
	}
}
