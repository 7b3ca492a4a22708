/*
 * Wires a posting text field, its scroll container and the system clipboard from a bound view, and
 * relays editing events to a collaborator supplied through setPresenter. setPresenter should come
 * before bindView, because bindView ends by calling onBind on it and the text watcher passes each
 * change to it. Lifecycle calls drive focus and keyboard: onResume requests focus, onPause clears
 * it, onStart shows the keyboard and onStop moves the cursor to the end. After unbindView the view
 * references are null, so the safe calls on them do nothing.
 */
package com.vk.newsfeed.posting.viewpresenter.text

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.support.v4.widget.NestedScrollView
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.vk.core.util.KeyboardUtils
import com.vk.newsfeed.posting.TextEditorContract
import sova.app.utils.L
import sova.x.TextProcessor
import sova.x.R

class PostTextViewPresenter: View.OnClickListener, TextEditorContract.Presenter {
    private var presenter: TextEditorContract.View2? = null
    private var editText: EditText? = null
    private var scrollContent: NestedScrollView? = null
    private var clipboardManager: ClipboardManager? = null

    /**
     * Lazy, so the detector is built on the first touch, after bindView has set editText, and
     * takes that field's context then.
     */
    private val postTextGestureDetector by lazy {
        GestureDetector(editText?.context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(event: MotionEvent?): Boolean {
                        presenter?.showKeyboard()
                        return super.onSingleTapUp(event)
                    }
                })
    }

    override val clipData: ClipData?
        get() = clipboardManager?.primaryClip

    override val text: String
        get() = editText?.text?.toString() ?: ""

    private val textWatcher = PostTextWatcher()

    @SuppressLint("ClickableViewAccessibility")
    override fun bindView(view: View) {
        editText = view.findViewById<EditText>(R.id.posting_edit_text)?.apply {
            addTextChangedListener(textWatcher)
            // The detector's result is returned; a true result consumes the touch before the
            // EditText handles it.
            setOnTouchListener { _, motionEvent ->
                postTextGestureDetector.onTouchEvent(motionEvent)
            }
            setOnFocusChangeListener { _, hasFocus ->
                // Move the cursor to the end once focus is lost
                if (!hasFocus) {
                    // Reads the field, not the receiver, so after unbindView the length falls back
                    // to 0.
                    val endPosition = editText?.text?.length ?: 0
                    editText?.setSelection(endPosition, endPosition)
                }
            }
        }
        scrollContent = view.findViewById<NestedScrollView>(R.id.posting_scroll_content)
        // The safe cast yields null if the service is not a ClipboardManager, and clipData then
        // reports null.
        clipboardManager = view.context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        view.findViewById<View>(R.id.posting_linear_layout).setOnClickListener(this)
        // Called last so the collaborator sees every reference already set.
        presenter?.onBind()
    }

    override fun unbindView() {
        presenter?.onUnbind()
        clipboardManager = null
        scrollContent = null
        editText = null
    }

    override fun onClick(view: View?) {
        // Only the layout's id is handled; clicks from any other view are ignored.
        when(view?.id) {
            R.id.posting_linear_layout -> presenter?.hideKeyboard()
        }
    }

    fun setPresenter(presenter: TextEditorContract.View2) {
        this.presenter = presenter
    }

    override fun onResume() {
        editText?.requestFocus()
    }

    override fun onPause() {
        editText?.clearFocus()
    }

    override fun onStart() {
        KeyboardUtils.showKeyboard(editText)
    }

    override fun setHint(hint: String) {
        editText?.let {
            // Inserts the hint at the cursor: text "abc" with the cursor at 2 and hint "X" becomes
            // "abXc".
            val cursorPosition = it.selectionStart
            // No selection reports -1; insert at the start in that case
            it.text?.insert(if (cursorPosition == -1) 0 else cursorPosition, hint)
        }
    }

    override fun setText(text: String) {
        editText?.setText(text)
    }

    override fun setTextSize(size: Float) {
        // Any exception from setTextSize is caught and handed to L.d rather than propagated.
        try {
            editText?.setTextSize(size)
        } catch (ex: Exception) {
            L.d(ex)
        }
    }

    override fun setTypeface(typeface: Typeface?) {
        editText?.setTypeface(typeface)
    }

    override fun onStop() {
        val endPosition = editText?.text?.length ?: 0
        // Empty text returns early; with length 5 the cursor is placed at 5.
        if (endPosition == 0) return
        editText?.setSelection(endPosition)
    }

    private inner class PostTextWatcher: TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            TextProcessor.process(editable)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // onTextChanged fires before afterTextChanged, so the collaborator gets the text
            // before TextProcessor.process runs.
            presenter?.showText(s.toString())
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
    }

}
