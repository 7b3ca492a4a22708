/*
 * Builds the main video options sheet from the video's flags, adding actions only when they apply.
 * The sheet lists the actions top to bottom in the order they are added. The playback-speed action
 * appears only when a speed string resource is given.
 */
package com.vk.video.menu

import android.content.Context
import android.support.annotation.StringRes
import sova.api.VideoFile
import sova.x.R
import sova.x.data.PrivacyRules

class VideoMenu(context: Context, file: VideoFile, @StringRes playbackSpeed: Int?) : VideoActionSheet.Builder() {
    init {
        if (file.canAdd) {
            addAction(R.id.video_album_add, R.drawable.ic_list_add_24, R.color.cool_grey, R.string.video_add_to_album)
        }
        // Link actions are offered only when the video has no privacy restriction beyond the single open rule
        if (file.videoId != 0 && (file.privacyView.size == 1 && PrivacyRules.ALL.key() == file.privacyView[0].key() || file.privacyView.isEmpty())) {
            addAction(R.id.video_copy_link, R.drawable.ic_copy_24, R.color.cool_grey, R.string.copy_link)
            addAction(R.id.video_open_in_browser, R.drawable.ic_open_in_24, R.color.cool_grey, R.string.open_in_browser)
        }
        addAction(R.id.video_report, R.drawable.ic_report_24, R.color.cool_grey, R.string.report_content)
        if (playbackSpeed != null) {
            // Normal speed shows the bare label. Any other speed appends "  ·  " and the speed
            // name, and formatTitle then greys that suffix in the sheet.
            addAction(R.id.video_playback_speed, R.drawable.ic_play_speed_24, R.color.cool_grey,
                    StringBuilder().append(context.getString(R.string.video_playback_speed)).append(if (playbackSpeed == R.string.video_playback_speed_normal) "" else "  \u00b7  " + context.getString(playbackSpeed)).toString())
        }
    }
}
