/*
 * Shows a list of actions in a bottom sheet hosted by a dialog fragment. Builder collects the
 * actions, packs them and an icon flag into the fragment arguments, sets the listeners on the new
 * fragment and shows it under a tag. If a fragment with that tag already exists, Builder reuses
 * it. onCreate restores the list from the arguments, and onCreateView renders it in a reversed
 * RecyclerView. A tap passes the action id to ActionListener and closes the sheet. The sheet's
 * width is clamped to maxWidth and reapplied on configuration changes.
 */
package com.vk.video.menu

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.vk.core.util.AnimProps
import com.vk.core.util.Screen
import com.vk.music.fragment.menu.Action
import com.vk.music.view.adapter.IdProvider
import com.vk.music.view.adapter.ItemAdapter
import com.vk.music.view.adapter.ItemViewHolder
import com.vk.music.view.adapter.ViewList
import sova.app.utils.L
import sova.dialog.BottomSheetDialog2
import sova.x.R

class VideoActionSheet : AppCompatDialogFragment() {
    interface ActionListener {
        fun onAction(actionId: Int)
    }

    interface DialogListener {
        fun onShow(tag: String?)
        fun onDismiss(tag: String?)
    }

    /**
     * Stored in reverse order of the Builder's addAction calls, because each call inserts at the
     * front.
     */
    private val actions = ArrayList<Action>()
    /**
     * True when any action was added with an icon. Every row then gets a left drawable, so all
     * titles line up.
     */
    private var icons = false
    private var actionListener: ActionListener? = null
    private var dialogListener: DialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared before refilling so a repeated onCreate does not duplicate rows. Without
        // arguments the list stays empty.
        actions.clear()
        val args = arguments ?: return
        actions.addAll(args.getParcelableArrayList("actions"))
        icons = args.getBoolean("icons")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = RecyclerView(activity!!)
        content.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // With reverseLayout, position 0 is drawn at the bottom. Adding A, B, C gives the list [C,
        // B, A], which shows A at the top and C at the bottom, matching the call order.
        content.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true)
        content.setHasFixedSize(true)
        // Index of the row drawn at the top. It is -1 for an empty list, so no row matches it.
        val last = actions.size - 1
        val adapter = ItemAdapter.AdapterBuilder<Action>(LayoutInflater.from(context))
                .setLayout(R.layout.video_action_item)
                .setBinder(object : ItemViewHolder.ItemBinder<Action> {
                    override fun createHolder(view: View): ViewList {
                        return ViewList().add(view)
                    }

                    override fun bind(views: ViewList, item: Action, position: Int) {
                        val textView = views.next<TextView>()
                        if (icons) {
                            // An action without its own icon (iconRes -1) gets a
                            // transparent-tinted placeholder, which keeps its text indented like
                            // the rows that have icons.
                            if (item.iconRes == -1) {
                                AnimProps.setLeftDrawable(textView, R.drawable.ic_done_24, R.color.transparent)
                            } else {
                                AnimProps.setLeftDrawable(textView, item.iconRes, item.colorRes)
                            }
                        } else {
                            // Clears any drawable explicitly, since the holder's view may already
                            // carry one from an earlier bind.
                            AnimProps.setLeftDrawable(textView, 0, 0)
                        }
                        if (item.hasTitle()) {
                            // A titleRes of -1 means the title is a literal string, which goes
                            // through formatTitle so any part after a middle dot is greyed.
                            if (item.titleRes == -1) {
                                textView.text = formatTitle(context, item.title)
                            } else {
                                textView.setText(item.titleRes)
                            }
                        } else {
                            textView.text = null
                        }
                        // The last position is drawn topmost and gets extra space above it.
                        // Position 0 is drawn lowest and gets space below it. A single-item list
                        // gets both.
                        if (position == last) {
                            (textView.layoutParams as RecyclerView.LayoutParams).topMargin = Screen.dp(8)
                            textView.requestLayout()
                        }
                        if (position == 0) {
                            (textView.layoutParams as RecyclerView.LayoutParams).bottomMargin = Screen.dp(8)
                            textView.requestLayout()
                        }
                    }
                })
                .setClickListener(object : ItemViewHolder.ItemClickListener<Action> {
                    override fun onClick2(view: View, item: Action, position: Int) {
                        // The id is forwarded before the sheet closes, and the sheet closes even
                        // when no listener is set.
                        actionListener?.onAction(item.actionId)
                        dismiss()
                    }
                })
                .setIdProvider(object : IdProvider<Action> {
                    override fun getId(item: Action): Long {
                        // Stable ids come straight from actionId, so actions in one sheet need
                        // distinct ids.
                        return item.actionId.toLong()
                    }
                })
                .build()
        adapter.setItems(actions)
        adapter.setHasStableIds(true)
        content.adapter = adapter
        return content
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog2(ContextThemeWrapper(activity, R.style.BaseStyle_Dialog), R.style.VideoBottomSheetDialog)
        applySize(dialog)
        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Width depends on the current screen width in dp, so it is recomputed after rotation.
        applySize(dialog as BottomSheetDialog2)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Both callbacks report the fragment's own tag, the one Builder.show passed to the
        // fragment manager.
        dialogListener?.onDismiss(tag)
    }

    override fun onStart() {
        super.onStart()
        // onStart can run more than once over the fragment's life, for example after returning
        // from the background, so onShow may be reported repeatedly.
        dialogListener?.onShow(tag)
    }

    private fun applySize(dialog: BottomSheetDialog2) {
        val context = context!!
        val resources = context.resources
        val configuration = resources.configuration
        dialog.setMaxWidth(Math.min(maxWidth, Screen.dp(configuration.screenWidthDp)))
        // Peek height is set to the full screen height, so the sheet is not held at a partial
        // height when it opens.
        dialog.setPeekHeight(Screen.height())
    }

    /**
     * Collects actions for one sheet, then creates and shows the fragment. Subclasses add their
     * actions before calling show.
     */
    open class Builder {
        private val actions = ArrayList<Action>()
        private var hasIcons = false
        var tag: String? = null
            private set

        fun addAction(actionId: Int, title: String) {
            actions.add(0, Action(actionId, title))
        }

        fun addAction(actionId: Int, @DrawableRes iconRes: Int, @ColorRes colorRes: Int, @StringRes titleRes: Int) {
            actions.add(0, Action(actionId, iconRes, titleRes, colorRes))
            // One action with an icon switches the whole sheet to icon mode.
            hasIcons = true
        }

        fun addAction(actionId: Int, @DrawableRes iconRes: Int, @ColorRes colorRes: Int, title: String) {
            actions.add(0, Action(actionId, iconRes, title, colorRes))
            hasIcons = true
        }

        /**
         * Returns the existing fragment when one with this tag is already attached. The actions
         * and listeners gathered here are then ignored. Listeners are set as fields on the new
         * fragment and are not put into its arguments.
         */
        fun show(activity: AppCompatActivity, tag: String, actionListener: ActionListener?, dialogListener: DialogListener?): VideoActionSheet {
            val manager = activity.supportFragmentManager
            val oldSheet = manager.findFragmentByTag(tag) as? VideoActionSheet
            return if (oldSheet == null) {
                val newSheet = VideoActionSheet()
                Bundle().apply {
                    putParcelableArrayList("actions", actions)
                    putBoolean("icons", hasIcons)
                }.let { newSheet.arguments = it }
                newSheet.actionListener = actionListener
                newSheet.dialogListener = dialogListener
                this.tag = tag
                try {
                    newSheet.show(manager, tag)
                } catch (e: Exception) {
                    // A failure while showing is only logged, and the unshown fragment is still
                    // returned.
                    L.d(e)
                }
                newSheet
            } else {
                oldSheet
            }
        }
    }

    companion object {
        /**
         * 512dp converted to pixels once, when the companion is first used.
         */
        val maxWidth = Screen.dp(512)

        // Greys out the part of the title that follows the "·" separator
        fun formatTitle(context: Context?, title: String): CharSequence {
            // For "Speed  ·  1.5x", the span starts at the dot and runs to the end, so the dot is
            // greyed too. A title with no dot, or a null context, is returned unchanged.
            val index = title.indexOf("\u00b7")
            if (index != -1 && context != null) {
                val spannable = SpannableString(title)
                spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.cool_grey)), index, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                return spannable
            }
            return title
        }
    }
}
