package com.vk.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.Screen
import com.vk.rxbinding.InitialValueObservable
import com.vk.rxbinding.TextChangeEvent
import com.vk.rxbinding.TextViewInitialValue
import io.reactivex.Observable
import sova.x.R

/**
 * The search bar of the search screens: back button, query field, voice button and a search-parameters button.
 * In static mode (the discover screen) the field is not editable and a tap on the bar goes to the bar's own click listener.
 */
class ModernSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val backView = ImageView(context)
    private val editView = NoMenuEditText(context)
    private val voiceView = ImageView(context)
    private val paramsView = ImageView(context)

    val query: String
        get() = editView.text.toString()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = Screen.dp(56)
        backView.setImageResource(R.drawable.ic_back_24)
        voiceView.setImageResource(R.drawable.ic_voice_24)
        paramsView.setImageResource(R.drawable.ic_params_24)
        editView.setHint(R.string.menu_search)
        editView.setSingleLine()
        editView.background = null
        val size = Screen.dp(48)
        addView(backView, LayoutParams(size, size))
        addView(editView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(voiceView, LayoutParams(size, size))
        addView(paramsView, LayoutParams(size, size))
        for (v in arrayOf(backView, voiceView, paramsView)) v.scaleType = ImageView.ScaleType.CENTER
        paramsView.visibility = View.GONE
    }

    /** The field only shows the hint; [onVoice] runs from the voice button, any other tap goes to the bar's click listener. */
    fun setStaticMode(onVoice: () -> Unit) {
        editView.isFocusable = false
        editView.isClickable = false
        editView.setOnClickListener { performClick() }
        backView.setImageResource(R.drawable.ic_search_24)
        voiceView.setOnClickListener { onVoice() }
    }

    fun setBackAndVoiceListeners(onBack: () -> Unit, onVoice: () -> Unit) {
        backView.setOnClickListener { onBack() }
        voiceView.setOnClickListener { onVoice() }
    }

    /** The message search's form of [setBackAndVoiceListeners]. */
    fun setupActions(onBack: () -> Unit, onVoice: () -> Unit) = setBackAndVoiceListeners(onBack, onVoice)

    /** The message search's form of [queryChanges]: the changes after the current text. */
    fun textChangeEvents(): InitialValueObservable<TextChangeEvent> = TextViewInitialValue(editView)

    /** An empty query. */
    fun reset() {
        setQuery("")
    }

    /** An empty query, without focus and keyboard. */
    fun resetState() {
        reset()
        hideKeyboard()
    }

    fun showVoiceInput() {
        voiceView.visibility = View.VISIBLE
    }

    fun setVoiceIsAvailable(available: Boolean) {
        voiceView.visibility = if (available) View.VISIBLE else View.GONE
    }

    fun setParamsClickListener(onParams: () -> Unit) {
        paramsView.setOnClickListener { onParams() }
    }

    /** [visible]: the page has search parameters; [active]: some are set (the button is highlighted). */
    fun setParamsButtonsEnabled(visible: Boolean, active: Boolean) {
        paramsView.visibility = if (visible) View.VISIBLE else View.GONE
        paramsView.isActivated = active
        paramsView.alpha = if (active) 1f else 0.5f
    }

    fun setQuery(query: String) {
        editView.setText(query)
        editView.setSelection(editView.length())
    }

    /** The query's changes, starting with the current text. */
    fun queryChanges(): Observable<TextChangeEvent> = TextViewInitialValue(editView)

    fun showKeyboard() {
        KeyboardUtils.showKeyboard(editView)
    }

    fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(context)
        editView.clearFocus()
    }
}
