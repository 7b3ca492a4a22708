/*
 * An EditText that, below Marshmallow, installs a selection action-mode callback that refuses to
 * create the action mode, so no text-selection menu appears. On Marshmallow and later, every
 * constructor leaves the default callback in place.
 */
package com.vk.core.view

import android.content.Context
import android.os.Build
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

class NoMenuEditText : AppCompatEditText {

    constructor(context: Context) : super(context) { if (!hasMarshmallowApi) customSelectionActionModeCallback = NoOpActionModeCallback() }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { if (!hasMarshmallowApi) customSelectionActionModeCallback = NoOpActionModeCallback() }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { if (!hasMarshmallowApi)  customSelectionActionModeCallback = NoOpActionModeCallback() }

    private class NoOpActionModeCallback : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return false
        }

        /**
         * Returning false here cancels creation of the action mode, so the other callbacks do not
         * run for it.
         */
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }
    }

    companion object {
        /**
         * Read once when the companion is initialized; all three constructors check it.
         */
        private val hasMarshmallowApi:Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }
}
