/*
 * Shows one-time hints kept in the session's hint list. A subclass of HintBuilder is set up
 * through chained setters. Its build() then looks up the hint by key, runs a HideHelpHintRequest,
 * drops the hint from the stored list and hands it to create(). Each subclass implements create()
 * to show the hint: TipBuilder as a fragment dialog, InfoBubbleBuilder as a tip anchored to a
 * rectangle. buildFromHint skips the lookup and removal, and hasHint only checks that build()
 * would find something.
 */
package com.vk.hints

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Rect
import android.graphics.RectF
import android.support.v4.app.FragmentActivity
import android.view.View
import com.vk.api.account.HideHelpHintRequest
import com.vk.common.view.tips.HintDialog
import com.vk.common.view.tips.TipDialogs
import com.vk.core.util.ContextUtils
import com.vk.core.util.Dismissible
import com.vk.dto.hints.Hint
import sova.x.auth.AuthSession

class HintsManager {

    companion object {
        // Checks whether a hint with the given key is available.
        @JvmStatic
        fun hasHint(key:String):Boolean {
            // A missing hint list counts as no hint. The list is only read, so the hint stays
            // available.
            return AuthSession.getInstance().hintList?.findById(key) != null
        }
    }

    // A builder which can be customized and then shown.
    abstract class HintBuilder(private val key:String) {

        /**
         * Returns null when there is no list or no hint with this key. Otherwise the hint is
         * consumed and whatever create() returns is passed back.
         */
        fun build(activity:Activity):Dismissible? {
            val hintList = AuthSession.getInstance().hintList
            val hint = hintList?.findById(this.key)
            if (hintList != null && hint != null) {
                // The request and the list update both happen before create() runs. So the hint is
                // consumed even when create() shows nothing, for example an info bubble whose
                // title and description are both empty.
                HideHelpHintRequest(this.key).execute()

                AuthSession.edit().setHintList(hintList.without(hint)).commit()

                return this.create(activity, hint)
            }
            return null
        }

        /**
         * Neither sends a request nor edits the list, so the same hint can be shown any number of
         * times.
         */
        fun buildFromHint(activity:Activity, hint:Hint):Dismissible? {
            return this.create(activity, hint)
        }

        /**
         * Must show the hint and return a handle that can dismiss it, or null if nothing was
         * shown.
         */
        protected abstract fun create(activity:Activity, hint:Hint):Dismissible?
    }

    /**
     * Only primaryAction is required. The icon, message and secondary action stay null unless set,
     * and are passed to HintDialog as they are.
     */
    class TipBuilder(key:String, private val primaryAction:HintAction) : HintBuilder(key) {
        private var iconRes: Int? = null
        private var message: Int? = null
        private var secondaryAction: HintAction? = null

        // Adds icon and message to the tip view.
        fun setIconAndMessage(icon:Int, messageRes:Int?):TipBuilder {
            this.iconRes = icon
            this.message = messageRes
            return this
        }

        // Adds secondary button to the tip view.
        fun setSecondaryAction(action:HintAction):TipBuilder {
            this.secondaryAction = action
            return this
        }

        /**
         * Title and description are taken from the hint without the '{user}' substitution that
         * InfoBubbleBuilder does.
         */
        override fun create(activity:Activity, hint:Hint):Dismissible? {
            val dialog = HintDialog.newInstance(
                    this.primaryAction,
                    this.iconRes,
                    this.message,
                    hint.title,
                    hint.description,
                    this.secondaryAction)

            // The activity must resolve to a FragmentActivity. Otherwise this non-null cast
            // throws, which includes the case where the lookup returns null.
            val fragmentActivity = ContextUtils.findActivityOrNull(activity) as FragmentActivity
            dialog.show(fragmentActivity.supportFragmentManager, "")
            return dialog
        }
    }

    /**
     * Defaults are arrow position 0, no user name, BackgroundStyle.None and no click listener. The
     * anchor is converted to a RectF only when the tip is shown.
     */
    class InfoBubbleBuilder(key:String, private val anchor:Rect) : HintBuilder(key) {
        private var arrowPosition:Int = 0
        private var userName:String? = null
        private var background:BackgroundStyle = BackgroundStyle.None
        private var clickListener: View.OnClickListener? = null

        // Adds the anchor's background.
        fun setBackground(style:BackgroundStyle):InfoBubbleBuilder {
            this.background = style
            return this
        }

        // Adds click listener to the info bubble.
        fun setClickListener(listener:View.OnClickListener):InfoBubbleBuilder {
            this.clickListener = listener
            return this
        }

        // Adds user name. Hint title and description might contain '{user}' substring
        // which will be replaced with the name.
        fun setUserName(name:String):InfoBubbleBuilder {
            this.userName = name
            return this
        }

        // Adds arrow position. It depends on view of the infobubble.
        fun setArrowPosition(position:Int):InfoBubbleBuilder {
            this.arrowPosition = position
            return this
        }

        /**
         * A null or empty name leaves the text unchanged. Otherwise every case-sensitive '{user}'
         * is replaced, so "Hi {user}" with "Ann" becomes "Hi Ann". A null text stays null.
         */
        private fun substituteUser(text:String?, name:String?):String? {
            if (name == null || name.isEmpty()) {
                return text
            }
            return text?.replace("{user}", name, false)
        }

        override fun create(activity:Activity, hint:Hint):Dismissible? {
            val title = this.substituteUser(hint.title, this.userName)
            // A null description becomes "", so the emptiness test below can run without a null
            // check.
            var description = this.substituteUser(hint.description, this.userName)
            if (description == null) {
                description = ""
            }
            // Because && binds tighter than ||, this reads as (title non-null and non-empty) or
            // description non-empty. For example, a null title with description "" returns null
            // and shows nothing.
            if (title != null && !title.isEmpty() || !description.isEmpty()) {
                val dialog = TipDialogs.showTip(activity, title, description, RectF(this.anchor), this.background, this.arrowPosition, this.clickListener)
                return DialogHandle(dialog)
            }
            return null
        }

        /**
         * Wraps the shown AlertDialog so callers can close it through the Dismissible interface.
         */
        class DialogHandle internal constructor(private val dialog:AlertDialog) : Dismissible {

            override fun dismiss() {
                this.dialog.dismiss()
            }
        }

        enum class BackgroundStyle {
            None,
            Circle,
            Rect
        }
    }

    /**
     * Pairs a key with the action that execute() performs.
     */
    abstract class HintAction(val key:String) {

        abstract fun execute()
    }
}
