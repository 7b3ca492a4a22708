/*
 * Sends one community id and reads the answer's "response" object into a Result, one int per
 * section, field by field; nothing is kept between calls.
 */
package sova.api.groups;

import org.json.JSONObject;

import sova.api.ApiRequest;

/** groups.getSettings: the community's sections, each a state number (0 off, 1 open, 2 limited, 3 closed). */
public final class GroupsGetSettings extends ApiRequest<GroupsGetSettings.Result> {

	public GroupsGetSettings(int gid) {
		super("groups.getSettings");
		param("group_id", gid);
	}

	@Override
	public Object parse(JSONObject response) {
		JSONObject o = response.optJSONObject("response");
		Result r = new Result();
		// optInt gives 0 for a key that is missing or not a number, so a section the answer leaves
		// out comes out as 0, the off state.
		r.wall = o.optInt("wall");
		r.photos = o.optInt("photos");
		r.video = o.optInt("video");
		r.audio = o.optInt("audio");
		r.docs = o.optInt("docs");
		r.topics = o.optInt("topics");
		r.wiki = o.optInt("wiki");
		r.links = o.optInt("links");
		r.events = o.optInt("events");
		r.places = o.optInt("places");
		r.contacts = o.optInt("contacts");
		return r;
	}

	public static final class Result {
		public int wall, photos, video, audio, docs, topics, wiki, links, events, places, contacts;
	}
}
