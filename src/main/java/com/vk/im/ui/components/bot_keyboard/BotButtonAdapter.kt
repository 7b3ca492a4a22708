/*
 * Shows the bot keyboard's rows to a RecyclerView as one flat sequence of buttons. Because the
 * rows are flattened, an adapter position counts buttons across all rows, and the grid's span
 * lookup puts them back into rows. Each bind hands the current click listener to the holder.
 */
package com.vk.im.ui.components.bot_keyboard

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vk.im.engine.models.conversations.BotKeyboard
import com.vk.im.ui.R

internal class BotButtonAdapter(
    private val context: Context,
    private var callback: BotButtonClickListener,
    private var keyboard: BotKeyboard) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount() = keyboard.buttons.flatten().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = BotButtonHolder(
            inflater.inflate(R.layout.vkim_bot_button, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
         (holder as BotButtonHolder).bind(keyboard.buttons.flatten()[position], callback)
    }

    fun setKeyboard(keyboard: BotKeyboard) {
        this.keyboard = keyboard
        notifyDataSetChanged()
    }

    fun setCallback(callback: BotButtonClickListener) {
        this.callback = callback
        // Every item is rebound because each holder captured the old callback when it was bound.
        notifyDataSetChanged()
    }
}
