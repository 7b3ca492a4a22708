package sova.api.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.x.UserProfile;
import sova.api.ApiRequest;

/** The links of a community (groups.getById with its links), each as a profile row: see parseLink. */
public final class GetLinksRequest extends ApiRequest<List<UserProfile>> {

	public GetLinksRequest(int gid) {
		super("groups.getById");
		param("group_id", gid);
		param("fields", "links");
	}

	@Override
	public Object parse(JSONObject response) {
		List<UserProfile> links = new ArrayList<>();
		JSONArray groups = response.optJSONArray("response");
		JSONArray items = groups == null || groups.length() == 0 ? null : groups.optJSONObject(0).optJSONArray("links");
		for (int i = 0; items != null && i < items.length(); i++) {
			links.add(parseLink(items.optJSONObject(i)));
		}
		return links;
	}

	/**
	 * A link as a row: uid its id, url, the name as title (fullName) and description, its text
	 * ("desc") in info, the photo.
	 */
	static UserProfile parseLink(JSONObject o) {
		UserProfile link = new UserProfile();
		link.uid = o.optInt("id");
		link.url = o.optString("url");
		link.fullName = o.optString("name");
		link.description = link.fullName;
		link.info = o.optString("desc");
		link.photo = o.optString("photo_100", o.optString("photo_50", null));
		return link;
	}
}
