/*
 * Shows a user notification as a horizontal row of image, title, subtitle, close icon and action
 * button, all inflated from one layout in init. Assigning notification fills the child views. The
 * close icon and the action button both end in hideNotification, which asks the server to hide the
 * notification and then reports it through onHideCallback. The action button first opens the
 * notification's link and hides the notification 150 ms later.
 */
package com.vk.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.common.links.LinkRouter
import com.vk.core.util.Screen
import com.vk.extensions.findViewByIdWithClick
import com.vk.extensions.withProgressDialog
import com.vk.imageloader.view.VKImageView
import sova.x.R
import sova.x.api.apps.HideNotificationRequest
import sova.x.data.UserNotification

class ActionUserNotificationView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var imageView: VKImageView?=null

    private var titleView: TextView?=null

    private var subtitleView: TextView?=null

    private var closeView: View?=null

    private var actionButton: TextView?=null

    var notification: UserNotification? = null
        set(value) {
            // Values that are equal by equals skip the rebinding, so assigning the same
            // notification again does not reload the image.
            if (value == field) return
            field = value
            if (value == null) {
                imageView?.clear()
                titleView?.text = ""
                subtitleView?.text = ""
            } else {
                // Asks for the image variant sized for 64 dp; when there is no image, null is
                // passed to load.
                imageView?.load(value.getImage(Screen.dp(64))?.url)
                titleView?.text = value.title
                subtitleView?.text = value.subtitle
                actionButton?.text = value.buttonText
            }
        }

    var onHideCallback: ((UserNotification) -> Unit)? = null

    init {
        setBackgroundResource(R.color.background_blue)
        orientation = LinearLayout.HORIZONTAL

        LayoutInflater.from(context).inflate(R.layout.view_user_action_notification, this)

        imageView = findViewByIdWithClick<VKImageView>(R.id.iv_image)
        titleView = findViewByIdWithClick<TextView>(R.id.tv_title)
        subtitleView = findViewByIdWithClick<TextView>(R.id.tv_subtitle)

        closeView = findViewByIdWithClick<View>(R.id.iv_close, { hideNotification() })
        actionButton = findViewByIdWithClick<TextView>(R.id.notification_action_btn, {
            notification?.link?.let {
                LinkRouter.openLink(context, it)
                postDelayed({
                    hideNotification() }, 150)
            }
        })
    }

    private fun hideNotification() {
        notification?.let {
            // Works on the notification read when the hide starts, and the success path passes
            // that same object to onHideCallback; a failed request calls nothing.
            HideNotificationRequest(false, it.id).toObservable().withProgressDialog(context).subscribe({ _ ->
                onHideCallback?.invoke(it)
            }, { _ -> })
        }
    }
}
