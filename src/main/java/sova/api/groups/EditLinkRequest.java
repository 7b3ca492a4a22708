/*
 * Sends groups.editLink with the community, link id and new text; parseBoolean turns the answer
 * into the Boolean result.
 */
package sova.api.groups;

import org.json.JSONObject;

import sova.api.ApiRequest;

/** groups.editLink: changes the text of a community's link. */
public final class EditLinkRequest extends ApiRequest<Boolean> {

	public EditLinkRequest(int gid, int linkId, String text) {
		super("groups.editLink");
		param("group_id", gid);
		param("link_id", linkId);
		param("text", text);
	}

	@Override
	public Object parse(JSONObject response) {
		return parseBoolean(response);
	}
}
