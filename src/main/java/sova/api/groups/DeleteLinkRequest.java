/*
 * Sends groups.deleteLink for link linkId of community gid; parseBoolean turns the API answer into
 * the Boolean result.
 */
package sova.api.groups;

import org.json.JSONObject;

import sova.api.ApiRequest;

/** groups.deleteLink: removes a link from a community. */
public final class DeleteLinkRequest extends ApiRequest<Boolean> {

	public DeleteLinkRequest(int gid, int linkId) {
		super("groups.deleteLink");
		param("group_id", gid);
		param("link_id", linkId);
	}

	@Override
	public Object parse(JSONObject response) {
		return parseBoolean(response);
	}
}
