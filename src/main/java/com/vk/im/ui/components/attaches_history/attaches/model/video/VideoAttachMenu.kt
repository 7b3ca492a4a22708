/*
 * Lists the actions of the video attachment menu, each paired with the string resource id used as
 * its title.
 */
package com.vk.im.ui.components.attaches_history.attaches.model.video

import com.vk.im.ui.R

enum class VideoAttachMenu(val titleId: Int) {
    COPY_LINK(R.string.vkim_history_attaches_video_menu_copy_link),
    SHARE(R.string.vkim_history_attaches_video_menu_share),
    ADD(R.string.vkim_history_attaches_video_menu_add),
    ADD_TO_ALBUM(R.string.vkim_history_attaches_video_menu_add_to_album),
    DELETE(R.string.vkim_history_attaches_video_menu_delete)
}
