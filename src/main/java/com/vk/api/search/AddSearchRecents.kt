/*
 * Sends one owner id to search.addRecents through a private constructor that joins ids with
 * commas.
 */
package com.vk.api.search

import sova.api.ApiRequest

class AddSearchRecents : ApiRequest<Any> {

	private constructor(owners: List<Int>) : super("search.addRecents") {
		param("owner_ids", owners.joinToString(","))
	}

	constructor(ownerId: Int) : this(listOf(ownerId))
}
