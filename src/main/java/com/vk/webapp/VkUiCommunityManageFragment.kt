/*
 * Opens the community management web page by building its URL from the group id argument and
 * handing it to the web fragment.
 */
package com.vk.webapp

import android.net.Uri
import android.os.Bundle
import com.vk.navigation.FragmentLauncher
import sova.x.Density

/**
 * The web app that manages a community (the "group_id" argument, positive).
 */
class VkUiCommunityManageFragment : VkUiFragment() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUrl(Uri.Builder().scheme("https")
                .authority(VkUiFragment.Companion.getHostUri())
                .appendPath("community")
                .appendPath(arguments.getInt("group_id").toString())
                .appendQueryParameter("lang", Density.language())
                .build()
                .toString())
    }

    class Builder(groupId: Int) : FragmentLauncher(VkUiCommunityManageFragment::class.java) {
        init {
            // The key written here is the one onCreate reads.
            args.putInt("group_id", groupId)
        }
    }
}
