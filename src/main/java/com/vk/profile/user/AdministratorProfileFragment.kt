/*
 * Shows a profile screen for a few service accounts, keyed by uid in serviceAccounts. The screen
 * has no options menu, no profile buttons, a non-clickable photo and no pull-to-refresh.
 * buildItems fills infoItems with a header item and a text view. The account's text, tint color
 * and placeholder icon come from the map, and createAdapter wraps those items in a ProfileAdapter.
 * Loading adds nothing: onDataLoaded is empty, and an empty result is passed on as an empty list.
 */
package com.vk.profile.user

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.vk.core.util.Screen
import com.vk.profile.adapter.ProfileAdapter
import com.vk.profile.adapter.items.ProfileItem
import com.vk.profile.adapter.items.ViewItem

import me.brasavel.appkit.views.UsableRecyclerView

import sova.x.GlobalText
import sova.x.R
import com.vk.profile.ui.ProfileFragment
import sova.x.ui.ItemDividerDecoration
import sova.x.ui.LinkedTextView
import sova.ui.holder.BaseHolder

class AdministratorProfileFragment : ProfileFragment() {
    /**
     * Wraps the fragment's already built headerView with span size 0 and no images. Binding is
     * empty because onHeaderReady prepares the view.
     */
    inner class HeaderItem : ViewItem(headerView) {

        override fun getImageURL(index: Int): String? = null

        override val spanSize: Int
            get() = headerSpan

        private val headerSpan: Int = 0

        override fun createViewHolder(group: ViewGroup): BaseHolder<ProfileItem> = object : BaseHolder<ProfileItem>(view) {
            override fun bind(item: ProfileItem) {}
        }
    }

    lateinit var infoView: LinkedTextView
    override fun getRecyclerAdapter(): RecyclerView.Adapter<*> = createAdapter()

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        setHasOptionsMenu(false)
    }

    override fun onHeaderReady() {
        super.onHeaderReady()
        headerView.hideButtonsAndAlignName()
        headerView.findViewById<View>(R.id.profile_photo).isClickable = false
    }

    override fun buildItems() {
        // Clearing first keeps repeated builds from stacking duplicate items.
        infoItems.clear()
        infoItems.add(HeaderItem())

        infoView = LinkedTextView(activity)
        val padding = Screen.dp(16)
        infoView.setTextSize(15.0f)
        infoView.setTextColor(ContextCompat.getColor(activity, R.color.subhead_gray))
        infoView.setLinkTextColor(ContextCompat.getColor(activity, R.color.header_blue))
        infoView.gravity = Gravity.START
        infoView.setLineSpacing(Screen.dp(2).toFloat(), infoView.lineSpacingMultiplier)
        // With padding 16dp, tablets get 8dp on top (16 shr 1) and 16dp at the bottom, while
        // phones get none vertically.
        infoView.setPadding(padding, (if (isTablet) padding shr 1 else 0), padding, if (isTablet) padding else 0)

        // For a uid missing from the map, the text stays empty and no placeholder is shown, but
        // the info item is still added.
        serviceAccounts[uid]?.let { info ->
            infoView.text = GlobalText.format(getString(info.titleRes))

            val color = ContextCompat.getColor(activity, info.colorRes)
            headerView.loadPlaceholder(info.iconRes)
                .setTintColor(color)
                .show()
        }

        infoItems.add(ViewItem(infoView))
        if (isTablet) {
            infoItems[0].imageCount = 2
            infoItems[1].imageCount = 4
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turns off pull-to-refresh, since this screen loads no data.
        refreshLayout.isEnabled = false
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        // Detaches the current info view from the list before the base class handles the change.
        list.removeView(infoView)
        super.onConfigurationChanged(configuration)
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(activity)

    override fun createAdapter(): UsableRecyclerView.Adapter<*> {
        infoAdapter = ProfileAdapter(infoItems)
        return infoAdapter
    }

    override fun onDataLoaded() {}

    override fun onEmptyResult(first: Int, second: Int) {
        // An empty result still calls onItemsLoaded, with an empty list and false.
        onItemsLoaded(emptyList(), false)
    }

    override fun createSettings(): ItemDividerDecoration = super.createSettings().also {
        if (!isTablet)
            // Phones draw no item dividers; tablets keep the base decoration's setting.
            it.setDrawEnabled(false)
    }

    companion object {
        // Info text, header color and avatar for the service accounts, keyed by user id
        private val serviceAccounts = hashMapOf(
            100 to ServiceAccountInfo(R.string.service_account_admin_100_info, R.color.service_account_admin_100, R.drawable.ic_custom_avatar_id100),
            101 to ServiceAccountInfo(R.string.service_account_admin_101_info, R.color.service_account_admin_101, R.drawable.ic_custom_avatar_id101),
            333 to ServiceAccountInfo(R.string.service_account_mobile_info, R.color.service_account_admin_333, R.drawable.ic_custom_avatar_id333)
        )

        /**
         * Holds resource ids: info string, header color and avatar drawable.
         */
        class ServiceAccountInfo(val titleRes: Int, val colorRes: Int, val iconRes: Int)
    }
}
