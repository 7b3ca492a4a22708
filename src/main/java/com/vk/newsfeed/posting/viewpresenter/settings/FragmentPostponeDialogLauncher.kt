/*
 * Opens the postpone settings dialog on behalf of a fragment, passing any current date in the
 * arguments bundle and registering the fragment as the target, so the dialog can return its result
 * with request code 50.
 */
package com.vk.newsfeed.posting.viewpresenter.settings

import android.app.Fragment
import android.os.Bundle

import com.vk.newsfeed.posting.settings.PostingPostponeSettingsDialogFragment

import java.util.Date

class FragmentPostponeDialogLauncher(private val fragment: Fragment) : PostponeDialogLauncher {
    override fun showPostponeDialog(date: Date?) {
        val dialog = PostingPostponeSettingsDialogFragment()
        dialog.arguments = with(Bundle()) {
            // When there is no date, the bundle stays empty, so the dialog gets no "date" key at
            // all rather than a null value.
            if (date != null) {
                putSerializable("date", date)
            }
            this
        }
        // request code of the result delivered back to the target fragment
        dialog.setTargetFragment(fragment, 50)
        dialog.show(fragment.fragmentManager, PostingPostponeSettingsDialogFragment::class.java.simpleName)
    }
}
