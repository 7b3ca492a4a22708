/*
 * Shows a poll picker screen whose create button opens the poll editor for the current user, then
 * passes the editor's successful result on to the hosting activity. The editor is started with
 * request code 31. onActivityResult matches that code, copies the returned intent into the
 * activity's result and finishes the activity. The toolbar is inflated lazily and cached until the
 * view is destroyed.
 */
package com.vk.attachpicker.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.attachpicker.ToolbarProvider
import com.vk.common.fragment.BaseFragment
import com.vk.extensions.setGuardedClick
import com.vk.poll.fragments.PollEditorFragment
import sova.x.R
import sova.x.auth.AuthSession

/**
 * Fragment which shows options for a poll creation.
 */
class PollPickerFragment : BaseFragment(), ToolbarProvider {

    private var toolbarView: ViewGroup? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.poll_picker_fragment, container, false)
        view.findViewById<View>(R.id.poll_picker_create_btn)?.setGuardedClick {  openPollEditor(this) }
        return view
    }

    override fun onDestroyView() {
        // Drops the cached toolbar so the next getToolbar call inflates a fresh one for the new
        // view.
        toolbarView = null
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Only request 31, the code openPollEditor starts with, is handled; any other request
        // code, even with RESULT_OK, is ignored.
        when(requestCode) {
            31 -> {
                activity?.apply {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
        }
    }

    override fun getToolbar(context: Context): ViewGroup {
        if (toolbarView == null) {
            val inflater = LayoutInflater.from(context)
            toolbarView = inflater.inflate(R.layout.picker_toolbar_poll, null) as ViewGroup
        }
        return toolbarView!!
    }

    private fun openPollEditor(fragment: PollPickerFragment) {
        val activity = fragment.activity
        PollEditorFragment.Builder.create(activity, AuthSession.getCurrent().userId).start(fragment, 31)
    }
}
