/*
 * Stacks the blocks of a notification vertically, keeping a running position and the kind of the
 * last block added. Each add method adds the padding set for the pair of previous and new block
 * kinds, then the block size, and returns the block's top. addEndMargin closes the layout and
 * returns its total height.
 */
package com.vk.notifications

import android.content.res.Resources
import sova.x.R

/**
 * Исходя из текущей вершина и типа последнего блока(текст с кнопкой внизу, текст+аватарки и т.д.)
 * подсчитывает позицию нового блока с учетом правильных отступов.
 * При добавлении нового блока получаем его позицию
 */
class SpacingCalculator(resources: Resources) {
    private val STATE_NONE = 0
    private val STATE_TEXT = 1
    private val STATE_FOOTER = 2
    private val STATE_AVATARS = 3
    private val STATE_BUTTON = 4

    private val verticalMargin = resources.getDimension(R.dimen.not_content_ver_margin).toInt()
    private val footerTextPadding = resources.getDimension(R.dimen.not_padding_text_footer).toInt()
    private val textAvatarsPadding = resources.getDimension(R.dimen.not_padding_text_avatars).toInt()
    private val textButtonPadding = resources.getDimension(R.dimen.not_padding_text_button).toInt()
    private val avatarsFooterPadding = resources.getDimension(R.dimen.not_padding_avatars_footer).toInt()
    private val avatarsButtonPadding = resources.getDimension(R.dimen.not_padding_avatars_button).toInt()
    private val footerButtonPadding = resources.getDimension(R.dimen.not_padding_footer_button).toInt()
    private val avatarsNullPadding = resources.getDimension(R.dimen.not_padding_avatars_null).toInt()
    private val nullAvatarsPadding = resources.getDimension(R.dimen.not_padding_null_avatars).toInt()
    private val buttonNullPadding = resources.getDimension(R.dimen.not_padding_button_null).toInt()
    private val nullButtonPadding = resources.getDimension(R.dimen.not_padding_null_button).toInt()

    private val buttonsPadding = resources.getDimension(R.dimen.not_buttons_padding).toInt()


    /**
     * Bottom of everything placed so far; starts at the top margin and only grows until reset.
     */
    var position = verticalMargin
        private set
    private var lastState = STATE_NONE

    /**
     * Text gets no leading padding whatever came before: with a 16 px margin, addText(40) from the
     * start returns 16 and leaves position at 56.
     */
    fun addText(size: Int): Int {
        position += size
        lastState = STATE_TEXT
        return position - size
    }

    fun addFooter(size: Int): Int {
        // Footer padding exists only after text or avatars; otherwise the footer sits directly
        // below.
        when (lastState) {
            STATE_TEXT -> position += footerTextPadding
            STATE_AVATARS -> position += avatarsFooterPadding
            else -> {
            }
        }
        position += size
        lastState = STATE_FOOTER
        return position - size

    }

    fun addAvatars(size: Int): Int {
        // After a footer, button or other avatars no gap is added.
        when (lastState) {
            STATE_NONE -> position += nullAvatarsPadding
            STATE_TEXT -> position += textAvatarsPadding
            else -> {
            }
        }
        position += size
        lastState = STATE_AVATARS
        return position - size

    }

    fun addButton(size: Int): Int {
        // Every state has its own gap before a button: at position 56 after text, with
        // textButtonPadding 8 and size 30, the top is 64 and position becomes 94.
        when (lastState) {
            STATE_TEXT -> position += textButtonPadding
            STATE_AVATARS -> position += avatarsButtonPadding
            STATE_FOOTER -> position += footerButtonPadding
            STATE_BUTTON -> position += buttonsPadding
            STATE_NONE -> position += nullButtonPadding
        }
        position += size
        lastState = STATE_BUTTON
        return position - size

    }


    fun addEndMargin(): Int {
        // Avatars and buttons get extra bottom space before the closing margin; the result is the
        // full content height.
        when (lastState) {
            STATE_AVATARS -> position += avatarsNullPadding
            STATE_BUTTON -> position += buttonNullPadding
            else -> {
            }
        }
        position += verticalMargin
        lastState = STATE_NONE
        return position
    }


    /**
     * Call before laying out the next item, since position and lastState otherwise carry over.
     */
    fun reset() {
        position = verticalMargin
        lastState = STATE_NONE
    }


}
