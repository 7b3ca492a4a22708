/*
 * Shows the buy header of a sticker pack. Init finds the child views of the inflated layout and
 * wires the action button to report the pack through the callbacks. Bind picks one of four states
 * from the pack: added, error, unavailable or purchasable. Because a recycled holder keeps
 * whatever the previous pack left, each branch sets the visibility, text, enabled flag and
 * background alpha of every view it uses.
 */
package com.vk.stickers.holders

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.vk.core.drawable.CircularProgressDrawable
import com.vk.core.util.AppContextHolder
import com.vk.extensions.setGuardedClick
import com.vk.stickers.R
import com.vk.stickers.bridge.StickersBridgeProvider
import com.vk.stickers.callbacks.StickerCallbacks
import com.vk.stickers.items.StickerBuyItem
import sova.x.api.models.PaymentType

class StickerHeaderHolder(context: Context, keyboardListener: StickerCallbacks?) : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.sticker_keyboard_header, null)) {
    private var item: StickerBuyItem? = null
    private val titleView: TextView
    private val subtitleView: TextView
    private val actionButton: TextView
    private val okView: View
    private val progressBar: ProgressBar
    private val errorView: View

    init {
        titleView = itemView.findViewById(R.id.title) as TextView
        subtitleView = itemView.findViewById(R.id.subtitle) as TextView
        actionButton = itemView.findViewById(R.id.sticker_button) as TextView
        okView = itemView.findViewById(R.id.sticker_ok)
        progressBar = itemView.findViewById(R.id.sticker_progress) as ProgressBar
        errorView = itemView.findViewById(R.id.sticker_error)
        val drawable = CircularProgressDrawable(false)
        drawable.setColors(0, ContextCompat.getColor(context ?: AppContextHolder.appContext, R.color.header_blue))
        drawable.setStrokeWidth(2f)
        drawable.disableSizeLimit(false)
        drawable.hideBackground(false)
        progressBar.setProgressDrawable(drawable)
        // The click reads the bound item with !!, so bind must have received a non-null item
        // before the button can be tapped; a null listener makes the click do nothing.
        actionButton.setGuardedClick {
            keyboardListener?.onPackSelected(item!!.pack)
        }
    }

    fun bind(item: StickerBuyItem?) {
        this.item = item
        // A null item leaves the views as the previous bind set them.
        if (this.item == null) return
        val product = this.item!!.pack
        titleView.text = product.getTitle()
        subtitleView.text = product.getSubtitle()
        if (product.isAdded()) {
            actionButton.visibility = View.INVISIBLE
            progressBar.visibility = View.GONE
            okView.visibility = View.VISIBLE
            if (okView is TextView) okView.setText(R.string.sticker_added)
            errorView.visibility = View.GONE
        } else {
            okView.visibility = View.GONE
            progressBar.visibility = View.GONE
            actionButton.visibility = View.VISIBLE
            errorView.visibility = View.GONE
            // An error hides the action button entirely and shows the error view in its place.
            if (product.hasError()) {
                actionButton.visibility = View.GONE
                errorView.visibility = View.VISIBLE
            } else {
                // For example, an in-app pack is shown as unavailable while the bridge reports
                // in-app purchases blocked, even when isAvailable is true.
                val policyViolation = product.getPaymentType() === PaymentType.Inapp && StickersBridgeProvider.bridge.stockPurchases.isInAppBlocked()
                if (policyViolation || !product.isAvailable()) {
                    actionButton.setText(R.string.unavailable)
                    actionButton.isEnabled = false
                    val background = actionButton.background
                    // Half alpha (128 of 255) dims the disabled button; the enabled branch
                    // restores 255 because the same background persists across binds.
                    background?.setAlpha(128)
                } else {
                    // Free packs show the price_free string; other packs show their own price
                    // text.
                    actionButton.setText(if (product.isFree()) actionButton.context.getString(R.string.price_free) else product.getPrice())
                    actionButton.isEnabled = true
                    val background = actionButton.background
                    background?.setAlpha(255)
                }
            }
        }
    }
}
