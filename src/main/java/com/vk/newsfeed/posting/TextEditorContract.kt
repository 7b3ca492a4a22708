/*
 * Declares the contract between a text editor screen and its controller. Presenter receives text,
 * hint, typeface and size, exposes the current text and clip data, and gets start, stop, resume
 * and pause callbacks. View2 carries the editing commands: inserting, undo and redo, selecting,
 * clipboard actions and keyboard control.
 */
package com.vk.newsfeed.posting

import android.content.ClipData
import android.graphics.Typeface

interface TextEditorContract {
    interface Presenter : PostingBaseContract.PostingView<View2> {
        fun setText(text: String)

        fun setTypeface(typeface: Typeface?)

        fun setTextSize(size: Float)

        val clipData: ClipData?

        val text: String

        fun setHint(hint: String)

        fun onStart()

        fun onStop()

        fun onResume()

        fun onPause()
    }

    interface View2 : PostingBaseContract.PostingPresenter {
        /** The text as the user typed it. */
        fun showText(text: String)

        fun showKeyboard()

        fun insertText(position: Int, text: String, select: Boolean)

        fun undo()

        fun redo()

        fun selectAll()

        fun clearText()

        fun copyText()

        fun cutText()

        fun pasteText()

        fun hideKeyboard()

        fun getText(): String

        fun hasFocus(): Boolean

        fun setHint(hint: String?)

        fun setText(text: String)
    }
}
