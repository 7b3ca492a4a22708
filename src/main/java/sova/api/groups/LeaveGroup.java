/*
 * Builds a groups.leave call for one group and, on success, marks Groups changed after the base
 * handling runs.
 */
package sova.api.groups;

import sova.api.ApiRequest;
import sova.x.data.Groups;

public final class LeaveGroup extends ApiRequest {

	public LeaveGroup(int group_id) {
		super("groups.leave");
		param("group_id", group_id);
	}

	@Override
	public void onSuccess(Object param1Object) {
		super.onSuccess(param1Object);
		Groups.markChanged(true);
	}
}
