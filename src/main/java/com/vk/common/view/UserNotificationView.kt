/*
 * Shows a user notification as a clickable blue horizontal row with an image, title, subtitle and
 * close icon. Tapping anywhere on the row opens the notification's link through onClick. Tapping
 * the close icon sends a hide request for the notification's id behind a progress dialog and, on
 * success, hands the notification to onHideCallback. Each of the three constructors repeats the
 * same setup, so any change to it must be made in all three.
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
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.api.apps.HideNotificationRequest
import sova.x.data.UserNotification

class UserNotificationView : LinearLayout, View.OnClickListener {

    private var imageView: VKImageView?=null

    private var titleView: TextView?=null

    private var subtitleView: TextView?=null

    private var closeView: View?=null

    var notification: UserNotification? = null
        set(value) {
            // Values that are equal by equals skip the rebinding; null clears the image and both
            // texts.
            if (value == field) return
            field = value
            if (value == null) {
                imageView?.clear()
                titleView?.text = ""
                subtitleView?.text = ""
            } else {
                // Requests the image variant sized for 64 dp.
                imageView?.load(value.getImage(Screen.dp(64))?.url)
                titleView?.text = value.title
                subtitleView?.text = value.subtitle
            }
        }

    var onHideCallback: ((UserNotification) -> Unit)? = null

    constructor(context: Context) : super(context) {
        setBackgroundResource(R.color.background_blue)
        orientation = HORIZONTAL

        // Registers this view as its own click listener before inflating the layout into itself,
        // so row clicks reach onClick.
        setOnClickListener(this)

        LayoutInflater.from(context).inflate(R.layout.view_user_notification, this)

        imageView = findViewByIdWithClick<VKImageView>(R.id.iv_image)
        titleView = findViewByIdWithClick<TextView>(R.id.tv_title)
        subtitleView = findViewByIdWithClick<TextView>(R.id.tv_subtitle)

        closeView = findViewByIdWithClick<View>(R.id.iv_close) { _ ->
            notification?.let {
                // Captures the notification present when the close icon is tapped and passes that
                // object to onHideCallback once the request succeeds. A failed request goes to
                // NoOpConsumer, and no callback fires.
                HideNotificationRequest(false, it.id).toUiObservable().withProgressDialog(context).subscribe({ _ ->
                    onHideCallback?.invoke(it)
                }, NoOpConsumer.apply { })
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setBackgroundResource(R.color.background_blue)
        orientation = HORIZONTAL

        setOnClickListener(this)

        LayoutInflater.from(context).inflate(R.layout.view_user_notification, this)

        imageView = findViewByIdWithClick<VKImageView>(R.id.iv_image)
        titleView = findViewByIdWithClick<TextView>(R.id.tv_title)
        subtitleView = findViewByIdWithClick<TextView>(R.id.tv_subtitle)

        closeView = findViewByIdWithClick<View>(R.id.iv_close) { _ ->
            notification?.let {
                // Same hide flow as in the single-argument constructor.
                HideNotificationRequest(false, it.id).toUiObservable().withProgressDialog(context).subscribe({ _ ->
                    onHideCallback?.invoke(it)
                }, NoOpConsumer.apply { })
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setBackgroundResource(R.color.background_blue)
        orientation = HORIZONTAL

        setOnClickListener(this)

        LayoutInflater.from(context).inflate(R.layout.view_user_notification, this)

        imageView = findViewByIdWithClick<VKImageView>(R.id.iv_image)
        titleView = findViewByIdWithClick<TextView>(R.id.tv_title)
        subtitleView = findViewByIdWithClick<TextView>(R.id.tv_subtitle)

        closeView = findViewByIdWithClick<View>(R.id.iv_close) { _ ->
            notification?.let {
                // Same hide flow as in the single-argument constructor.
                HideNotificationRequest(false, it.id).toUiObservable().withProgressDialog(context).subscribe({ _ ->
                    onHideCallback?.invoke(it)
                }, NoOpConsumer.apply { })
            }
        }
    }

    override fun onClick(view: View) {
        // Does nothing when there is no notification or when it has no link.
        notification?.link?.let {
            LinkRouter.openLink(context, it)
        }
    }

    /**
     * Error consumer that discards whatever it receives. Calling apply with an empty block, as
     * done above, returns this same object.
     */
    internal object NoOpConsumer : Consumer<Any> {
        override fun accept(o: Any) {}
    }
}
