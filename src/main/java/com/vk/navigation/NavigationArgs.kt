package com.vk.navigation

/**
 * Shared Bundle key names. FragmentLauncher extends this class so its subclasses can use them
 * unqualified. Changing a value breaks reading bundles written with the old string.
 */
open class NavigationArgs {
    companion object {
        const val TYPE_ID_KEY = "type_id"
        const val APP_ID_KEY = "appId"
        const val LIST_KEY = "list"
        const val USERS_KEY = "users"
        const val MULTISELECT_KEY = "multiselect"
        const val GLOBAL_SEARCH_KEY = "global_search"
        /**
         * This is the same string FragmentLauncher uses for the launch id. A LaunchBuilder extra
         * under this key replaces that id.
         */
        const val ID_KEY = "id"
        const val IDS_KEY = "ids"
        const val OWNER_ID_KEY = "owner_id"
        const val GROUP_ID_KEY = "group_id"
        const val TYPE_KEY = "type"
        const val VISIT_SOURCE_KEY = "visitSource"
        const val PHOTO_KEY = "photo"
        const val PHOTOS_KEY = "photos"
        const val POST_KEY = "post"
        const val TEXT_KEY = "text"
        const val ATTACHMENTS_KEY = "attachments"
        const val IS_ADMIN_KEY = "is_admin"
        const val IS_CLOSED_KEY = "is_closed"
        const val OFFSET_KEY = "offset"
        const val CLICK_SOURCE_KEY = "clickSource"
        const val PEER_ID_KEY = "peer_id"
        const val REFERRER_KEY = "referrer"
        const val MSG_VK_ID_KEY = "msgVkId"
        const val FROM_PUSH_KEY = "from_push"
        const val HIGHLIGHT_KEY = "highlight"
        const val REF_KEY = "ref"
        const val REF_SOURCE_KEY = "ref_source"
        const val ENTRY_POINT_KEY = "entry_point"
        const val FROM_POST_KEY = "from_post"
        const val SELECT_KEY = "select"
        const val IGNORE_BLACKLISTED_KEY = "ignore_blacklisted"
        const val DISABLE_SPINNER_KEY = "disable_spinner"
        const val FIT_SYSTEM_WINDOW_KEY = "fit_system_window"
        const val ACCESS_KEY_KEY = "access_key"
        const val FWD_KEY = "fwd"
        const val UID_KEY = "uid"
        const val SELECTED_USERS_KEY = "selectedUsers"
        const val ALBUM_KEY = "album"
        const val LIMIT_KEY = "limit"
        const val DIALOG_KEY = "dialog"
        const val TARGET_ID_KEY = "target_id"
        const val TITLE_KEY = "title"
        const val PROFILE_FLAG = "profile_flag"
    }
}
