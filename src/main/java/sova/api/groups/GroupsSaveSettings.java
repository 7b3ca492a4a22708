package sova.api.groups;

import android.os.Bundle;

import org.json.JSONObject;

import sova.api.ApiRequest;

/** Saves the community's sections (groups.edit): each int of the bundle goes as a parameter of its key. */
public final class GroupsSaveSettings extends ApiRequest<Boolean> {

	public GroupsSaveSettings(int gid, Bundle settings) {
		super("groups.edit");
		param("group_id", gid);
		for (String key : settings.keySet()) {
			param(key, settings.getInt(key));
		}
	}

	@Override
	public Object parse(JSONObject response) {
		return parseBoolean(response);
	}
}
