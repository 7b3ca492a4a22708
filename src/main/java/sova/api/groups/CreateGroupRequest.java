package sova.api.groups;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.Group;

/**
 * groups.create: a new community of the given type ("group", "event" or "public"; subtype is the
 * public page's kind); the answer is the new community.
 */
public final class CreateGroupRequest extends ApiRequest2<Group> {

	public CreateGroupRequest(String title, String type, int subtype) {
		super("groups.create");
		param("title", title);
		param("type", type);
		param("subtype", subtype);
	}

	@Override
	public final Object parseResponse(JSONObject r) throws Exception {
		return new Group(r.getJSONObject("response"));
	}
}
