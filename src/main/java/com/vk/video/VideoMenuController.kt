/*
 * Opens the video screen's options, report, playback-speed, quality, confirm and albums sheets,
 * and passes their show and dismiss events, by key, to a SheetListener. Each builder-based menu is
 * kept in currentMenu with its dialog in dialog, and the albums dialog is kept in pendingDialog.
 * dismiss() marks the controller hidden before closing the dialogs, so MenuListener.onDismiss
 * keeps the stored menus and a later show(activity) reopens them. A dismissal while visible
 * forgets the matching menu instead. Confirm sheets are never stored, so they are not reopened.
 */
package com.vk.video

import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity
import com.vk.core.util.AlertSheet
import com.vk.video.menu.AlbumsDialog
import com.vk.video.menu.PlaybackSpeedMenu
import com.vk.video.menu.VideoActionSheet
import com.vk.video.menu.VideoActionSheet.ActionListener
import com.vk.video.menu.VideoActionSheet.DialogListener
import com.vk.video.menu.VideoMenu
import com.vk.video.menu.ReportMenu
import com.vk.video.menu.sheet.SheetListener
import sova.x.R
import sova.dialog.BottomSheetDialog2

class VideoMenuController(
        private val provider: VideoPostController,
        private val actionListener: ActionListener,
        listener: SheetListener
) {

    /**
     * Every sheet reports through this wrapper, so dismissals can clear the stored menus as well
     * as reach the listener.
     */
    private val listenerWrapper = MenuListener(listener)

    /**
     * The last builder shown, kept so show(activity) can rebuild its sheet.
     */
    private var currentMenu: VideoActionSheet.Builder? = null
    private var dialog: VideoActionSheet? = null
    private var pendingDialog: BottomSheetDialog2? = null
    /**
     * False from dismiss() until show(); while false, dismiss callbacks leave currentMenu and
     * pendingDialog untouched.
     */
    private var visible = true

    fun dismiss() {
        // Cleared before the dialogs close so that their dismiss callbacks do not drop the stored
        // menus.
        visible = false
        dialog?.dismissAllowingStateLoss()
        pendingDialog?.dismiss()
    }

    /**
     * Reopens what dismiss() closed: the stored builder, only if it has a tag, under that same
     * tag, and the albums dialog set up again on the same BottomSheetDialog2.
     */
    fun show(activity: AppCompatActivity) {
        currentMenu?.let {
            if (it.tag != null) {
                dialog = it.show(activity, it.tag!!, actionListener, listenerWrapper)
            }
        }
        pendingDialog?.let {
            AlbumsDialog.setupDialog(activity, it, listenerWrapper)
        }
        visible = true
    }

    fun showOptionsMenu(activity: AppCompatActivity, @StringRes screenshotMode: Int?) {
        currentMenu = VideoMenu(activity, provider.video, screenshotMode).also {
            dialog = it.show(activity, "menu_video_options", actionListener, listenerWrapper)
        }
    }

    fun showReportMenu(activity: AppCompatActivity) {
        currentMenu = ReportMenu(provider).also {
            dialog = it.show(activity, "menu_video_report", listenerWrapper)
        }
    }

    fun confirmUnsubscribe(activity: AppCompatActivity, title: String) {
        showConfirmDialog(activity, R.id.unsubscribe, title, "menu_video_unsubscribe")
    }

    fun confirmRemove(activity: AppCompatActivity, title: String) {
        showConfirmDialog(activity, R.id.remove, title, "menu_video_delete")
    }

    /**
     * The sheet is not put in currentMenu, so show(activity) does not reopen it; onShow is
     * reported after it opens and the dismiss listener reports the same key.
     */
    private fun showConfirmDialog(activity: AppCompatActivity, actionId: Int, title: String, menuKey: String) {
        val sheet = AlertSheet.builder(activity)
        sheet.addItem(title, Runnable {
            actionListener.onAction(actionId)
        })
        sheet.createDialogBuilder()
                .also {
                    it.setOnDismissListener { listenerWrapper.onDismiss(menuKey) }
                    it.show()
                }
        listenerWrapper.onShow(menuKey)
    }

    fun showPlaybackSpeedMenu(activity: AppCompatActivity, currentSpeed: Float) {
        currentMenu = PlaybackSpeedMenu(currentSpeed).also {
            dialog = it.show(activity, "menu_video_playback_speed", actionListener, listenerWrapper)
        }
    }

    fun showQualityMenu(activity: AppCompatActivity, activeQuality: Int, qualities: Map<Int, Int>) {
        currentMenu = VideoActionSheet.Builder().apply {
            for ((key, value) in qualities) {
                // Each map key becomes the action id, so picking an entry reports that quality key
                // to actionListener; only the active key gets the done icon.
                val icon = if (key == activeQuality) R.drawable.ic_done_24 else -1
                addAction(key, icon, R.color.accent_blue, value)
            }
        }

        dialog = currentMenu?.show(activity, "menu_video_quality", actionListener, listenerWrapper)
    }

    fun showAlbumsDialog(activity: AppCompatActivity) {
        // Stays in pendingDialog until a dismissal with key "menu_video_albums_dialog" arrives
        // while visible.
        pendingDialog = AlbumsDialog.createDialog(activity, provider.video)
        AlbumsDialog.setupDialog(activity, pendingDialog!!, listenerWrapper)
    }

    inner class MenuListener(private val listener: SheetListener) : DialogListener {

        override fun onShow(key: String?) {
            // A null key is passed on as an empty string.
            listener.onLoadingStarted(key.orEmpty())
        }

        override fun onDismiss(key: String?) {
            listener.onLoadingFinished(key.orEmpty())
            // currentMenu is cleared only when its tag equals the key, so closing a confirm sheet
            // leaves a stored options menu in place.
            if (visible) {
                if (currentMenu?.tag == key) currentMenu = null
                if (key == "menu_video_albums_dialog") pendingDialog = null
            }
        }

    }

}
