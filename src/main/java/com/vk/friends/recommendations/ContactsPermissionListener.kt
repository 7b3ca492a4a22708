/*
 * Handles a dialog button press by asking for the contacts permissions while the fragment is still
 * attached to an activity. Once they are granted, it starts a contacts sync and opens the contacts
 * import screen; a denial does nothing.
 */
package com.vk.friends.recommendations

import android.content.DialogInterface
import com.vk.permission.PermissionHelper
import sova.x.ContactsSyncAdapterService
import sova.x.R

internal class ContactsPermissionListener(private val fragment: FriendsRecommendationsFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The activity is read once, so the grant callback opens the import screen on the same
        // activity that was checked here.
        val activity = fragment.activity
        if (activity != null) {
            PermissionHelper.requestPermissions(fragment.activity, PermissionHelper.contactsPermissions,
                    R.string.permissions_contacts, R.string.permissions_contacts,
                    {
                        ContactsSyncAdapterService.startSync()
                        FriendsImportFragment.FriendsImportBuilder(R.string.friends_recommendations_contacts, FriendsImportFragment.ImportType.CONTACTS).open(activity)
                    },
                    {})
        }
    }
}
