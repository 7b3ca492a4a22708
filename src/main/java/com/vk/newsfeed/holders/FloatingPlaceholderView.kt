/*
 * Shows a situational suggest as a floating card inflated into this FrameLayout, and the card is
 * visible only while the assigned suggest has type "float". Assigning params stores the suggest,
 * sets visibility, picks the round or square image view, fills both texts and tints the background
 * and close button when a style is present. All taps reach one onClick: the close button reports
 * onSuggestClose and a click on the card reports onSuggestClick. Both pass the current suggest to
 * the listener given through setSituationalSuggestListener. updatePressState lets an outer touch
 * handler drive the pressed state.
 */
package com.vk.newsfeed.holders

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.vk.core.util.getDimensionPixelSize
import com.vk.dto.newsfeed.SituationalSuggest
import com.vk.extensions.isVisible
import com.vk.imageloader.view.VKImageView
import sova.x.R

class FloatingPlaceholderView(context: Context) : FrameLayout(context), View.OnClickListener {

    private var circleImage: VKImageView? = null
    private var squareImage: VKImageView? = null
    private var titleText: TextView? = null
    private var actionText: TextView? = null
    private var closeButton: ImageView? = null
    private var closeBackground: View? = null
    private var textLayout: ViewGroup? = null

    /**
     * Backing value for params. It is kept even when the view is hidden, so the listener receives
     * the last assigned suggest, which may be null.
     */
    private var suggest: SituationalSuggest? = null
    private var suggestListener: SituationalSuggestListener? = null
    private val textPaint = TextPaint()

    init {
        View.inflate(getContext(), R.layout.view_floating_placeholder, this)
        setBackgroundResource(R.drawable.bg_floating_placeholder)
        foreground = ContextCompat.getDrawable(getContext(), R.drawable.highlight_icon_white_unbounded)
        circleImage = findViewById(R.id.floating_placeholder_circle_image)
        squareImage = findViewById(R.id.floating_placeholder_square_image)
        titleText = findViewById(R.id.floating_placeholder_text)
        actionText = findViewById(R.id.floating_placeholder_action_text)
        closeButton = findViewById(R.id.floating_placeholder_close_button)
        closeBackground = findViewById(R.id.floating_placeholder_close_background)
        textLayout = findViewById(R.id.floating_placeholder_text_layout)

        closeButton?.setOnClickListener(this)
        setOnClickListener(this)
        textPaint.textSize = getContext().getDimensionPixelSize(R.dimen.newsfeed_floating_placeholder_text_size).toFloat()
    }

    /**
     * On API 21 and later, the background's hotspot is moved to the touch point before the pressed
     * state changes, so hotspot-aware drawables react where the finger is.
     */
    fun updatePressState(event: MotionEvent, isPressed: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            background.setHotspot(event.x, event.y)
        }
        setPressed(isPressed)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Only the close button and this view itself register this listener, so else covers
            // taps on the card.
            R.id.floating_placeholder_close_button -> suggestListener?.onSuggestClose(suggest)
            else -> suggestListener?.onSuggestClick(suggest)
        }
    }

    var params: SituationalSuggest?
        get() = suggest
        set(suggest) {
            this.suggest = suggest
            // Hidden for null or any type other than "float", for example "fixed", which
            // SituationalSuggestHolder shows instead.
            isVisible = suggest != null && suggest.type == "float"

            if (isVisible && suggest != null) {
                // A missing image counts as not round, so the square view is used.
                val rounded = suggest.image?.isRound ?: false
                squareImage?.isVisible = !rounded
                circleImage?.isVisible = rounded

                (if (rounded) circleImage else squareImage)?.load(suggest.image?.url)
                titleText?.text = suggest.title
                actionText?.text = suggest.actionText

                val color = suggest.style
                if (color != null) {
                    titleText?.setTextColor(color.titleColor)
                    actionText?.setTextColor(color.actionColor)
                    // The background resource is set again before the SRC_IN filter recolors it to
                    // backgroundColor. When style is null nothing is reset, so colors from an
                    // earlier styled suggest stay on this view.
                    setBackgroundResource(R.drawable.bg_floating_placeholder)
                    background.setColorFilter(color.backgroundColor, PorterDuff.Mode.SRC_IN)
                    closeButton?.setColorFilter(color.closeButtonColor, PorterDuff.Mode.SRC_IN)
                }
            }
        }

    fun setSituationalSuggestListener(listener: SituationalSuggestListener?) {
        suggestListener = listener
    }
}
