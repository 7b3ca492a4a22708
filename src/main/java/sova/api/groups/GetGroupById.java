/*
 * Builds a groups.getById request for one group id with extra fields, and turns the reply into a
 * Group built from the first element of the response array.
 */
package sova.api.groups;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.Group;
import sova.app.utils.L;

public final class GetGroupById extends ApiRequest2 {

	@Override
	public final Object parseResponse(JSONObject r) throws Exception {
		return parseGroup(r);
	}

	public GetGroupById(int gid) {
		super("groups.getById");
		param("group_id", gid);
		param("fields", "is_closed,start_date,can_message,is_messages_blocked,member_status");
	}

	private Group parseGroup(JSONObject r) throws Exception  {
		Group g;
		try {
			// Only element 0 is read; a missing or empty array throws and goes to the fallback
			// below.
			g = new Group(r.getJSONArray("response").getJSONObject(0));
		}
		catch (Exception e) {
			L.debug("error", e);
			// Fall back to the default response handling
			g = (Group) super.parseResponse(r);
		}
		return g;
	}
}
