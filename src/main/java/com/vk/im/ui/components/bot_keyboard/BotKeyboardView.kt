/*
 * Draws a bot keyboard as a RecyclerView grid. The column count comes from the keyboard, and the
 * span lookup gives each button an equal share of its row. The keyboard and click callback may be
 * set before createView; they are stored and used when the view is built, and later changes go to
 * the adapter. The first keyboard bound after creation replaces the grid at once, while later
 * changes fade the grid out, swap the keyboard and fade it back in.
 */
package com.vk.im.ui.components.bot_keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.vk.im.engine.models.conversations.BotButton
import com.vk.im.engine.models.conversations.BotKeyboard
import com.vk.im.engine.models.conversations.EmptyBotKeyboard
import com.vk.im.ui.R

/**
 * Отображает клавиатуру бота в виде сетки кнопок.
 */
class BotKeyboardView(private val context: Context) {
    private val defaultCallback = object : BotButtonClickListener {
        override fun onButtonClick(button: BotButton) = Unit
    }

    private lateinit var adapter: BotButtonAdapter
    private lateinit var recycler: RecyclerView
    private var rootView: View? = null
    private var keyboard: BotKeyboard = EmptyBotKeyboard.get()
    private var clickCallback: BotButtonClickListener = defaultCallback
    /**
     * Stays true until bindKeyboard runs, so the first keyboard shown after createView skips the
     * swap animation.
     */
    private var initialBind = true

    fun getView() = rootView

    fun createView(context: Context): View {
        @SuppressLint("InflateParams")
        val root = LayoutInflater.from(context).inflate(R.layout.vkim_bot_keyboard, null)

        adapter = BotButtonAdapter(context, clickCallback, keyboard)

        recycler = root.findViewById(R.id.vkim_bot_keyboard)
        with(recycler) {
            layoutManager = GridLayoutManager(context, keyboard.columnCount).apply {
                spanSizeLookup = KeyboardSpanSizeLookup(keyboard)
            }
            adapter = this@BotKeyboardView.adapter

            // при изменении размеров перерисовываем кнопки
            addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val newHeight = bottom - top
                val newWidth = right - left
                val oldHeight = oldBottom - oldTop
                val oldWidth = oldRight - oldLeft

                if (oldHeight != newHeight || oldWidth != newWidth) {
                    // The refresh is posted so it runs after the current layout pass instead of
                    // inside it, rebinding the buttons to fit the new size.
                    post { recycler.adapter?.notifyDataSetChanged() }
                }
            }
            this@BotKeyboardView.rootView = root
        }
        return root
    }

    fun setKeyboard(keyboard: BotKeyboard) {
        // Equal keyboards are ignored, so repeated updates from the component start no animation.
        if (this.keyboard != keyboard) {
            fun applyKeyboard() {
                bindKeyboard(keyboard)
            }

            fun animateIn(view: View, duration: Long) = with(view.animate()) {
                cancel()
                interpolator = AccelerateDecelerateInterpolator()
                startDelay = 16L
                this.duration = duration
                scaleX(1.0f).scaleY(1.0f).alpha(1f).setListener(null)
                start()
            }

            this.keyboard = keyboard
            // Without a view the keyboard is only stored, and createView builds the adapter and
            // grid from it.
            rootView ?: return
            if (initialBind) {
                bindKeyboard(keyboard)
            } else {
                val view = recycler
                with(view.animate()) {
                    cancel()
                    // Shrinks to 95% and fades out over 75 ms, and the swap happens when this
                    // animation ends.
                    setInterpolator(AccelerateDecelerateInterpolator())
                        .setDuration(75L)
                        .scaleX(0.95f)
                        .scaleY(0.95f)
                        .alpha(0.0f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // The animator keeps its listener, so it is cleared to stop this
                                // end handler from firing again on the fade-in.
                                view.animate().setListener(null)
                                applyKeyboard()
                                animateIn(recycler, 150L)
                            }
                        })
                        .start()
                }
            }
        }
    }

    private fun bindKeyboard(keyboard: BotKeyboard) {
        initialBind = false
        adapter.setKeyboard(keyboard)
        // A new layout manager is needed because the column count and span lookup depend on the
        // new keyboard.
        recycler.layoutManager = GridLayoutManager(context, keyboard.columnCount).apply {
            spanSizeLookup = KeyboardSpanSizeLookup(keyboard)
        }
    }

    fun setClickCallback(callback: BotButtonClickListener) {
        this.clickCallback = callback
        rootView ?: return
        // Before createView the callback is only stored, and it is passed to the adapter when the
        // adapter is built.
        adapter.setCallback(callback)
    }

    /**
     * Holds the keyboard it was built with, so bindKeyboard makes a new lookup for each keyboard.
     */
    private class KeyboardSpanSizeLookup(private val keyboard: BotKeyboard) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // A row of n buttons gives each one columnCount / n spans. With 4 columns, a row of 2
            // gives 2 each and a row of 3 gives 1 each. The position counts buttons over all rows.
            return keyboard.columnCount / keyboard.buttons.flatMap { row -> row.map { row } }[position].size
        }
    }
}
