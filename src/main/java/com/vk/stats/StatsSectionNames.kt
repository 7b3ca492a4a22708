/*
 * Holds string constants that name app sections, each value being the snake_case spelling of its
 * camelCase property name. Because they are const vals in an object, they can be used wherever a
 * compile-time constant is required, such as annotation arguments or when branches. Nothing here
 * reads or changes them.
 */
package com.vk.stats

object StatsSectionNames {
	const val searchAllRecent = "search_all_recent"
	const val searchAllSuggestions = "search_all_suggestions"
	const val searchAll = "search_all"
	const val searchPeopleImportant = "search_people_important"
	const val searchPeopleRec = "search_people_rec"
	const val searchPeople = "search_people"
	const val searchGroupsImportant = "search_groups_important"
	const val searchGroupsRec = "search_groups_rec"
	const val searchGroups = "search_groups"
	const val searchNews = "search_news"
	const val discover = "discover"
	const val discoverFull = "discover_full"
	const val friendsSearch = "friends_search"
	const val friendsRequests = "friends_requests"
	const val groupRequests = "group_requests"
	const val friendsImportAddressBook = "friends_import_address_book"
	const val friendsImportOdnoklassniki = "friends_import_odnoklassniki"
	const val friendsImportFacebook = "friends_import_facebook"
	const val friendsImportTwitter = "friends_import_twitter"
	const val friendsImportGoogle = "friends_import_google"
	const val friendsNearby = "friends_nearby"
	const val notifications = "notifications"
}
