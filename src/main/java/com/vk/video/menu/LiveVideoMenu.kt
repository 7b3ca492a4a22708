/*
 * Builds a video's action sheet from the flags passed in, with each action tinted grey. Live
 * videos get only share and copy link. Other videos get a flag-dependent list in a fixed order.
 */
package com.vk.video.menu

import android.content.Context
import sova.x.R

class LiveVideoMenu(
    context: Context,
    isLive: Boolean,
    isInMyVideos: Boolean,
    isHiddenFromRecommendations: Boolean,
    canRepost: Boolean,
    canNotify: Boolean,
    notificationsBlocked: Boolean
) : VideoActionSheet.Builder() {
    
    init {
        // This branch ignores every other flag.
        if (isLive) {
            val shareTitle = context.getString(R.string.live_video_menu_share)
            addAction(R.id.live_video_repost, R.drawable.ic_share_24, R.color.cool_grey, shareTitle)
            
            val copyTitle = context.getString(R.string.copy_link)
            addAction(R.id.live_video_copy, R.drawable.ic_copy_24, R.color.cool_grey, copyTitle)
        } else {
            // Example: a non-live video already in my videos, repostable, with notifications
            // allowed and not hidden, yields share, hide, copy, report and remove, which is five
            // actions.
            if (!isInMyVideos) {
                val addTitle = context.getString(R.string.video_add_to_added)
                addAction(R.id.live_video_save_to_my_videos, R.drawable.ic_add_24, R.color.cool_grey, addTitle)
            }
            
            if (canRepost) {
                val shareTitle = context.getString(R.string.live_video_menu_share)
                addAction(R.id.live_video_repost, R.drawable.ic_share_24, R.color.cool_grey, shareTitle)
            }
            
            // A notification action appears only when canNotify is false. notificationsBlocked
            // then chooses unblock over block.
            if (!canNotify) {
                if (notificationsBlocked) {
                    val unblockTitle = context.getString(R.string.live_video_menu_unblock_notifications)
                    addAction(R.id.live_video_unblock_notifications, R.drawable.ic_notification_24, R.color.cool_grey, unblockTitle)
                } else {
                    val blockTitle = context.getString(R.string.live_video_menu_block_notifications)
                    addAction(R.id.live_video_block_notifications, R.drawable.ic_notification_24, R.color.cool_grey, blockTitle)
                }
            }
            
            // Non-live videos always get exactly one of unhide and hide.
            if (isHiddenFromRecommendations) {
                val unhideTitle = context.getString(R.string.live_unhide_from_recommendations)
                addAction(R.id.live_video_remove_ban, R.drawable.ic_cancel_24, R.color.cool_grey, unhideTitle)
            } else {
                val hideTitle = context.getString(R.string.live_hide_from_recommendations)
                addAction(R.id.live_video_add_ban, R.drawable.ic_cancel_24, R.color.cool_grey, hideTitle)
            }
            
            val copyTitle = context.getString(R.string.copy_link)
            addAction(R.id.live_video_copy, R.drawable.ic_copy_24, R.color.cool_grey, copyTitle)
            
            val reportTitle = context.getString(R.string.report_content)
            addAction(R.id.live_video_report, R.drawable.ic_report_24, R.color.cool_grey, reportTitle)
            
            // Comes last and mirrors the add action at the top, so a non-live video gets exactly
            // one of the two.
            if (isInMyVideos) {
                val removeTitle = context.getString(R.string.video_remove_from_added)
                addAction(R.id.live_video_remove_from_my_videos, R.drawable.ic_delete_24, R.color.cool_grey, removeTitle)
            }
        }
    }
}
