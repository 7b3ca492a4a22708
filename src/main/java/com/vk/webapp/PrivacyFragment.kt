/*
 * Hosts the privacy settings web page and lets it ask the app to pick friends or friend lists. A
 * VKWebAppFriendsSearch call from the page does one of two things. It can show a native
 * multi-choice dialog of lists, which answers at once. Or it opens a friend picker whose result
 * comes back later through onActivityResult under request code 21. Both replies reach the page as
 * VKWebAppFriendsFound events.
 */
package com.vk.webapp

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.vk.core.extensions.toIntArray
import com.vk.dto.common.LabelHolder
import com.vk.navigation.FragmentLauncher
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sova.x.AlertDialogs.AlertDialogBuilder
import sova.x.Density
import sova.x.R
import sova.x.UserProfile
import sova.x.data.Friends
import sova.x.fragments.friends.FriendsFragment
import java.util.Arrays

class PrivacyFragment : VkUiFragment() {
    private val JSBridge = PrivacyJsBridge()

    override val webAppBridge: WebAppBridge
        get() = JSBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val privacyUrl = Uri.Builder().scheme("https").authority(VkUiFragment.getHostUri()).appendPath("privacy").appendQueryParameter("lang", Density.language()).build().toString()
        setUrl(privacyUrl)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 21 is the request code used when picking friends
        if (requestCode == 21 && resultCode == -1 && data != null) {
            // -1 is Activity.RESULT_OK, so a cancelled picker sends nothing. Each chosen profile's
            // uid goes into the ids array.
            val friends = data.getParcelableArrayListExtra<UserProfile>("result")
            JSBridge.dispatchEvent(buildFriendIdsResult(friends))
        }
    }

    inner class PrivacyJsBridge : JsBridge() {

        @JavascriptInterface
        @Throws(JSONException::class)
        fun VKWebAppFriendsSearch(jsonParams: String?) {
            val params = JSONObject(jsonParams)
            // Unless "lists" is true, which includes when it is missing, the friend picker branch
            // below runs.
            if (params.optBoolean("lists")) {
                val lists = ArrayList<LabelHolder>()
                // The count of each LabelHolder is used as the list id, both for matching listIds
                // and in the reply.
                Friends.getRequests(lists)
                val listNames = arrayOfNulls<String>(lists.size)
                val checkedList = BooleanArray(lists.size)
                Arrays.fill(checkedList, false)
                val listIdsArray = params.optJSONArray("listIds")
                val listIdsList = if (listIdsArray != null) listIdsArray.toIntArray() else null
                // Pre-ticks entries whose id is in listIds. For example, ids 5, 8 and 12 with
                // listIds [8] give [false, true, false]. Without listIds nothing is ticked.
                for (i in listNames.indices) {
                    listNames[i] = lists[i].label
                    if (listIdsList != null && listIdsList.contains(lists[i].count)) {
                        checkedList[i] = true
                    }
                }
                // JavascriptInterface calls run off the main thread, so the dialog is built and
                // shown through the main looper.
                Handler(Looper.getMainLooper()).post {
                AlertDialogBuilder(getContext())
                        .setTitle(R.string.pick_lists)
                        .setMultiChoiceItems(listNames, checkedList, ChoiceListener(checkedList))
                        .setPositiveButton(R.string.ok) { dialog, which ->
                            val pickedIds = ArrayList<Int>()
                            // Reads the ticks that ChoiceListener wrote. Ticking the third entry
                            // in the example above yields [8, 12].
                            for (i in checkedList.indices) {
                                if (checkedList[i]) {
                                    pickedIds.add(lists[i].count)
                                }
                            }
                            dispatchEvent(buildFriendListsResult(pickedIds))
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            } else {
                val fb = FriendsFragment.Builder().setAddToChatMode().setShowAll(false).applyDefaults()
                if (params.optBoolean("multi")) {
                    fb.multiSelect()
                } else {
                    fb.singleSelect()
                }
                // "ids" pre-selects friends in the picker, while "multi" above decides between
                // single and multiple selection.
                val idsArray = params.optJSONArray("ids")
                if (idsArray != null) {
                    fb.setSelectedIds(idsArray.toIntArray())
                }
                fb.startFragmentForResult(this@PrivacyFragment, 21)
            }
        }

        /**
         * Writes each toggle into the same array the OK handler reads, which is how the user's
         * choices reach pickedIds.
         */
        private inner class ChoiceListener(private val checkedList: BooleanArray) : DialogInterface.OnMultiChoiceClickListener {

            override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
                checkedList[which] = isChecked
            }
        }
    }

    companion object {

        private fun buildFriendListsResult(listIds: List<Int>): JSONObject {
            val payload = JSONObject()
            payload.put("listIds", JSONArray(listIds))
            return VkUiFragment.createEventJson("VKWebAppFriendsFound", payload)
        }

        /**
         * Uses the same event name as buildFriendListsResult, but puts the friends under the key
         * "ids" rather than "listIds".
         */
        private fun buildFriendIdsResult(friends: List<UserProfile>): JSONObject {
            val payload = JSONObject()
            val ids = JSONArray()
            for (friend in friends) {
                ids.put(friend.uid)
            }
            payload.put("ids", ids)
            return VkUiFragment.createEventJson("VKWebAppFriendsFound", payload)
        }
    }

    class PrivacyFragmentBuilder : FragmentLauncher(PrivacyFragment::class.java)

}
