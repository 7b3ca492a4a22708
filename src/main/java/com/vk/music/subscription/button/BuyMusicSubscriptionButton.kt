/*
 * Shows a buy-subscription button that switches between a progress bar, price title and subtitle,
 * and an error text as a BuyMusicSubscriptionModel reports loading, resolved or failed. Styled
 * attributes decide whether the view creates its own model and what colour the error text gets.
 * The view registers as the model's listener when attached and drops both listener and model when
 * detached. A click passes the model's subscription to onBuySubscriptionClickedListener.
 */
package com.vk.music.subscription.button

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import sova.x.R
import sova.x.StyleableResources
import sova.x.data.Subscription

class BuyMusicSubscriptionButton: ConstraintLayout, BuyMusicSubscriptionModel.Listener {
    /**
     * Read at click time, so it can be set after construction. Nothing is called when the model or
     * its subscription is null.
     */
    var onBuySubscriptionClickedListener: ((Subscription) -> Unit)? = null
    /**
     * When set, it receives the price and both text views and fills them itself in place of
     * defaultListener.
     */
    var onPriceResolvedListener: ((String, TextView, TextView) -> Unit)? = null
    /**
     * Called after the error text has been shown.
     */
    var onPriceFailedListener: (() -> Unit)? = null

    // Used when no onPriceResolvedListener is set
    private val defaultListener: (String, TextView, TextView) -> Unit = { price, titleView, subtitleView ->
        titleView.text = context.getText(R.string.musc_bmsb_title)
        subtitleView.text = context.getString(R.string.music_bmsb_subtitle_template, price)
    }

    private val progressBar: ProgressBar
    private val titleView: TextView
    private val subtitleView: TextView
    private val errorView: TextView
    /**
     * Null when the style turns off model creation, or after detach, so every use is null-safe.
     */
    private var model: BuyMusicSubscriptionModel? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.attr.BuyMusicSubscriptionButtonStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.music_buy_subscription_layout, this)

        progressBar = findViewById(R.id.bmsb_progress)
        // SRC_ATOP with white keeps the spinner's shape but paints it white.
        progressBar.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        titleView = findViewById(R.id.bmsb_title)
        subtitleView = findViewById(R.id.bmsb_subtitle)
        errorView = findViewById(R.id.bmsb_error)

        setOnClickListener {
            model
                ?.subscription
                ?.let(onBuySubscriptionClickedListener ?: {})
        }

        context.theme.obtainStyledAttributes(attrs, StyleableResources.Styleable.BuyMusicSubscriptionButton, defStyleAttr, 0)
                .apply {
                    try {
                        // Attribute index 0 defaults to true, so a model is created unless the
                        // style turns it off. Index 1 sets the error colour, defaulting to white.
                        if (getBoolean(0, true)) {
                            model = BuyMusicSubscriptionModel()
                        }

                        errorView.setTextColor(getColor(1,
                                Color.WHITE))
                    } finally {
                        // Recycling in finally returns the TypedArray even if a read throws.
                        recycle()
                    }
                }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        model?.addListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        model?.removeListener(this)
        // After this, re-attaching gets no callbacks until setModel is called again, since the
        // style-created model is not rebuilt.
        model = null
    }

    override fun onPriceResolved(price: String) {
        isEnabled = true
        showOnlyView(titleView, true)
        // hideOthers is false here, so the title shown on the line above stays visible beside the
        // subtitle.
        showOnlyView(subtitleView, false)
        // The elvis branch runs only when onPriceResolvedListener is null, because a present
        // listener's invoke returns Unit, not null.
        onPriceResolvedListener?.invoke(price, titleView, subtitleView) ?:
            defaultListener.invoke(price, titleView, subtitleView)
        requestLayout()
    }

    override fun onPriceLoading() {
        // The button is disabled while loading and after a failure, so clicks do not reach the
        // click listener without a resolved price.
        isEnabled = false
        showOnlyView(progressBar, true)
    }

    override fun onPriceFailed(reason: Int) {
        isEnabled = false
        showOnlyView(errorView, true)
        // reason 1 selects the device message, 2 the region message, and any other value the
        // unknown message.
        errorView.setText(when (reason) {
                1 -> R.string.music_subscription_unavailable_device
                2 -> R.string.music_subscription_unavailable_region
                else -> R.string.music_subscription_unavailable_unknown
            })
        onPriceFailedListener?.invoke()
    }

    /**
     * Only stores the model. Listener registration happens in onAttachedToWindow.
     */
    fun setModel(model: BuyMusicSubscriptionModel?) {
        this.model = model
    }

    fun getModel() = model

    // Makes the given view visible; when hideOthers is set, every other child is hidden
    private fun showOnlyView(view: View, hideOthers: Boolean) {
        val count = childCount
        for (i in 0 until count) {
            val childAt = getChildAt(i)
            if (childAt == view) {
                childAt.visibility = View.VISIBLE
            } else if (hideOthers) {
                childAt.visibility = View.GONE
            }
        }
    }
}
