/*
 * Builds a bottom-sheet dialog where the current user picks albums for a video, then sizes it,
 * shows it and keeps it sized while it is open. createDialog assembles the views: a cancel/save
 * button bar as the top view, a one-line title row as the header, and the albums list as content.
 * setupDialog clamps the width, sets the peek height and registers a configuration handler with
 * the activity's LifecycleHandler. The handler is removed on dismiss, and show/dismiss events
 * reach an optional listener under a fixed tag. show chains the two steps with no listener.
 */
package com.vk.video.menu

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.vk.common.view.BottomSheetButtons
import com.vk.core.ui.Font
import com.vk.core.util.Screen
import com.vk.core.widget.ConfigurationHandler
import com.vk.core.widget.LifecycleHandler
import com.vk.video.VideoAlbumsView
import sova.api.VideoFile
import sova.dialog.BottomSheetDialog2
import sova.x.R
import sova.x.auth.AuthSession
import sova.x.ui.TextView

class AlbumsDialog {
    companion object {
        fun show(activity: Activity, file: VideoFile): Dialog {
            val dialog = createDialog(activity, file)
            setupDialog(activity, dialog, null)
            return dialog
        }

        fun createDialog(activity: Activity, file: VideoFile): BottomSheetDialog2 {
            val context = ContextThemeWrapper(activity, R.style.BaseStyle_Dialog)
            // Half the screen height in pixels, computed in integers by multiplying before
            // dividing (1920 * 5 / 10 = 960), so the albums list is at least as tall as the
            // sheet's initial peek.
            val startPeekHeight = Screen.height() * 5 / 10
            val albumsView = VideoAlbumsView(context, AuthSession.current().getUserId(), file)
            albumsView.setMinHeight(startPeekHeight)
            val dialog = BottomSheetDialog2(context, R.style.VideoBottomSheetDialog)
            val buttonView = BottomSheetButtons(context)
            buttonView.setNegativeClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    dialog.dismiss()
                }
            })
            buttonView.setPositiveClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Changes are saved before dismissing, so the albums view still exists when
                    // saveChanges runs; cancel dismisses without saving.
                    albumsView.saveChanges(context)
                    dialog.dismiss()
                }
            })
            val titleView = TextView(context)
            titleView.text = titleView.context.getString(R.string.video_add_to_album)
            titleView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(56))
            titleView.setPadding(Screen.dp(16), 0, Screen.dp(16), 0)
            titleView.ellipsize = TextUtils.TruncateAt.END
            titleView.gravity = Gravity.CENTER_VERTICAL
            titleView.typeface = Font.Medium.getTypeface()
            titleView.setBackgroundColor(Color.WHITE)
            titleView.textSize = 16f
            titleView.maxLines = 1
            // The same string is also given to the sheet as its title, separately from the styled
            // header row built above.
            dialog.setSheetTitle(activity.getString(R.string.video_add_to_album))
            dialog.setTopView(buttonView)
            dialog.setHeaderContent(titleView)
            val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Reserves 56dp below the albums list, the same height as the title row.
            lp.bottomMargin = Screen.dp(56)
            dialog.setContentView(albumsView.view, lp)
            return dialog
        }

        fun setupDialog(activity: Activity, dialog: BottomSheetDialog2, listener: VideoActionSheet.DialogListener?) {
            val tag = "menu_video_albums_dialog"
            val maxWidth = dialogWidth(activity.resources.configuration)
            val peekHeight = Screen.height() * 5 / 10
            dialog.setMaxWidth(maxWidth)
            dialog.setPeekHeight(peekHeight)
            // Rotation changes both the screen height and the width in dp, so the peek height and
            // the clamped width are recomputed from the new configuration.
            val handler = object : ConfigurationHandler() {
                override fun onConfigurationChanged(newConfig: Configuration) {
                    dialog.setPeekHeight(Screen.height() * 5 / 10)
                    dialog.setMaxWidth(dialogWidth(newConfig))
                }
            }
            val lifecycleHandler = LifecycleHandler.forActivity(activity)
            lifecycleHandler.addListener(handler)
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(dialog: DialogInterface?) {
                    listener?.onShow(tag)
                }
            })
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    listener?.onDismiss(tag)
                    // Unregistering here stops the activity's lifecycle handler from resizing a
                    // dialog that is already gone.
                    lifecycleHandler.removeListener(handler)
                }
            })
            dialog.show()
        }

        /**
         * Caps the width at the shared sheet maximum: a 360dp-wide phone gets the pixels for
         * 360dp, and an 800dp-wide tablet is capped at the pixels for 512dp.
         */
        private fun dialogWidth(configuration: Configuration): Int {
            return Math.min(VideoActionSheet.maxWidth, Screen.dp(configuration.screenWidthDp))
        }
    }
}
