package com.vk.api.search

import sova.api.ApiRequest

class AddSearchRecents : ApiRequest {

	/**
	 * Private, so callers can add exactly one owner, through the Int constructor.
	 */
	private constructor(owners: List<Int>) : super("search.addRecents") {
		param("owner_ids", owners)
	}

	constructor(ownerId: Int) : this(listOf(ownerId))
}
