/*
 * Popup body that offers to start the user's music after headphones are plugged in. The play and
 * shuffle buttons start saved audios through NotificationModel and always close the popup. A tap
 * opens the music screen and a long press opens settings, and each closes the popup only when
 * nothing was opened. A 6-second auto-dismiss is posted on start, paused while a finger is down
 * and reposted on release. Swiping the popup away dismisses it and logs the action.
 */
package com.vk.music.headset.notification

import android.os.Build
import android.support.annotation.LayoutRes
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.vk.core.util.AnimProps
import com.vk.core.util.ToastUtils
import com.vk.music.DialogContent
import sova.x.R

class HeadsetSuggestContent : DialogContent() {

    @LayoutRes
    override fun getLayoutRes() = layoutRes
    override fun getThemeRes() = themeRes
    override fun getGravity() = gravity

    /**
     * True between onStart and onStop; dismiss only closes the dialog while this is set, so late
     * timer or touch callbacks after stop do nothing.
     */
    private var visible = false
    private val autoDismissTask = Runnable { dismiss() }

    override fun onViewCreated(view: View) {
        val context = view.context
        val model = NotificationModel(context)
        val header = view.findViewById<View>(R.id.music_suggest_notification_header)

        val playBtn = view.findViewById<TextView>(R.id.play_button)
        AnimProps.tint(playBtn, R.drawable.ic_play_24, R.color.header_blue)
        playBtn.setOnClickListener {
            model.playAll()
            ToastUtils.showToast(R.string.music_headphones_audios_started)
            dismiss()
        }

        val shuffleBtn = view.findViewById<TextView>(R.id.music_shuffle_btn)
        AnimProps.tint(shuffleBtn, R.drawable.ic_shuffle_24, R.color.header_blue)
        shuffleBtn.setOnClickListener {
            model.shuffleAll()
            ToastUtils.showToast(R.string.music_headphones_audios_started)
            dismiss()
        }

        view.setOnClickListener {
            val openMusicFragment = model.openMyMusic()
            // openMyMusic returns false when the music screen is already visible; only then does
            // the popup close.
            if (!openMusicFragment) {
                dismiss()
            }
        }
        view.setOnLongClickListener {
            val openSettings = model.openSettings()
            if (!openSettings) {
                dismiss()
            }
            // Returning true consumes the long press, so the plain click handler does not also
            // fire.
            true
        }

        // Auto dismiss is paused while the popup is touched
        SwipeDismissListener.Builder()
                .setOnSettled {
                    dismiss()
                    PopupAnalytics.logAction("dismissed")
                }
                .setOnDown { event ->
                    updatePressed(event, header, true)
                    removeAutoDismiss()
                }
                .setOnUp { event ->
                    updatePressed(event, header, false)
                    postAutoDismiss()
                }
                .attachTo(view)
    }

    override fun onStart() {
        super.onStart()
        visible = true
        // Removing first keeps a restart from stacking two pending dismiss callbacks.
        removeAutoDismiss()
        postAutoDismiss()
    }

    override fun onStop() {
        visible = false
        super.onStop()
        removeAutoDismiss()
    }

    private fun postAutoDismiss() {
        getContentView()?.postDelayed(autoDismissTask, 6000L)
    }

    private fun removeAutoDismiss() {
        getContentView()?.removeCallbacks(autoDismissTask)
    }

    override fun dismiss() {
        removeAutoDismiss()
        if (visible) {
            super.dismiss()
        }
    }

    /**
     * Moves the ripple hotspot to the touch point on API 21 and above, then sets the header's
     * pressed state.
     */
    private fun updatePressed(event: MotionEvent, view: View, pressed: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.background.setHotspot(event.x, event.y)
        }
        view.isPressed = pressed
    }

    companion object {

        private const val layoutRes = R.layout.fr_suggest_play_music_notification
        private const val themeRes = R.style.NotificationDialogStyle
        private const val gravity = Gravity.TOP
    }
}
