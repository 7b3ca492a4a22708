package sova.api.groups;

import org.json.JSONObject;

import sova.x.UserProfile;
import sova.api.ApiRequest;

/** groups.addLink: adds a link with its text to a community; the answer is the new link. */
public final class AddLinkRequest extends ApiRequest<UserProfile> {

	public AddLinkRequest(int gid, String url, String text) {
		super("groups.addLink");
		param("group_id", gid);
		param("link", url);
		param("text", text);
	}

	@Override
	public Object parse(JSONObject response) {
		return GetLinksRequest.parseLink(response.optJSONObject("response"));
	}
}
