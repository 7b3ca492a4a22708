/*
 * Lets the user build a poll. The screen starts with two option rows, more can be added, and a row
 * can be removed only while more than two remain. Done trims the question and options and drops
 * empty options. If the question is non-empty and at least two answers remain, it sends CreatePoll
 * for the owner id from the arguments. On success the created poll goes into the activity's result
 * under "poll" and the activity finishes; on failure the error is shown. Builder stores the owner
 * id and starts the fragment for a result.
 */
package com.vk.poll.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.api.poll.CreatePoll
import com.vk.common.fragment.BaseFragment
import com.vk.extensions.setGuardedClick
import com.vk.extensions.showError
import com.vk.navigation.Navigator
import com.vk.poll.views.PollOptionEditView
import io.reactivex.functions.Consumer
import sova.x.R

/**
 * The poll editor: a question and its answer options (two at least). Done creates the poll on the
 * owner's behalf and returns it to the caller under "poll".
 */
class PollEditorFragment : BaseFragment() {

    private lateinit var questionView: TextView
    private lateinit var optionsView: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.poll_editor_fragment, container, false)
        questionView = view.findViewById(R.id.poll_editor_question)
        optionsView = view.findViewById(R.id.poll_editor_options)
        addOption()
        addOption()
        // A newly added option row takes the keyboard straight away.
        view.findViewById<View>(R.id.poll_editor_add_option).setGuardedClick { addOption().showKeyboard() }
        view.findViewById<View>(R.id.poll_editor_done).setGuardedClick { create() }
        return view
    }

    private fun addOption(): PollOptionEditView {
        val option = PollOptionEditView(activity)
        option.setRemoveClickListener {
            // Enforces the minimum of two rows: a remove click while only two remain does nothing.
            if (optionsView.childCount > 2) optionsView.removeView(option)
        }
        optionsView.addView(option)
        return option
    }

    private fun create() {
        val question = questionView.text.toString().trim()
        val answers = (0 until optionsView.childCount)
                .map { (optionsView.getChildAt(it) as PollOptionEditView).getText().trim() }
                .filter { it.isNotEmpty() }
        // Invalid input returns without feedback. For example, options "Yes", " " and "" leave one
        // answer after trimming and filtering, so nothing is sent.
        if (question.isEmpty() || answers.size < 2) return
        CreatePoll(arguments.getInt("owner_id"), question, answers).toUiObservable()
                .subscribe(Consumer {
                    activity?.apply {
                        setResult(Activity.RESULT_OK, Intent().putExtra("poll", it))
                        finish()
                    }
                }, Consumer { it.showError() })
    }

    class Builder(ownerId: Int) : Navigator(PollEditorFragment::class.java) {
        init {
            args.putInt("owner_id", ownerId)
        }

        fun start(fragment: Fragment, requestCode: Int) = startFragmentForResult(fragment, requestCode)

        companion object {
            @JvmStatic
            fun create(context: Context?, ownerId: Int) = Builder(ownerId)
        }
    }
}
