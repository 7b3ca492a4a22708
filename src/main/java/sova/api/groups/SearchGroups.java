/*
 * Searches groups by a text query, one page from offset up to count, with extra fields, each
 * parsed by Group.PARSER.
 */
package sova.api.groups;

import sova.api.Group;
import sova.api.ParsedRequest;

public final class SearchGroups extends ParsedRequest<Group> {

	public SearchGroups(String query, int offset, int count) {
		super("groups.search", Group.PARSER);
		param("q", query).param("offset", offset).param("count", count);
		param("fields", "start_date,members_count,verified,trending,activity,vkpay_can_transfer");
	}
}
