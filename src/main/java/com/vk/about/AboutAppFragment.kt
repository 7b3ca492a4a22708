/*
 * Shows an About screen as a vertical list: a version header followed by buttons that open
 * feedback, a store page or web pages. onCreate builds the item list, and onCreateView wires up
 * the toolbar, the adapter and the spacing decoration. The adapter's getItemFlags marks where each
 * button sits in its run, so SpacingDecoration can add gaps around the run. All buttons share one
 * click listener that dispatches on the actionId stored in each view's tag.
 */
package com.vk.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.common.fragment.BaseFragment
import com.vk.common.links.LinkRouter
import com.vk.navigation.FragmentLauncher
import sova.x.R
import sova.x.ViewUtils
import sova.x.auth.AuthSession
import sova.x.analytics.FragmentAnalytics
import sova.x.fragments.WebViewFragment
import sova.x.ui.recyclerview.ItemFlagsProvider

class AboutAppFragment : BaseFragment() {

    /**
     * The adapter reads this list directly, so onCreate must fill it before the RecyclerView
     * binds. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var items: MutableList<AboutItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters here. getItemFlags groups adjacent buttons into one run, and each actionId
        // picks a branch in clickListener. The cookie entry (id 5) appears only when the session
        // asks for it, between privacy and terms.
        items = ArrayList<AboutItem>(7)
        items.add(HeaderItem())
        items.add(ActionItem(0, R.string.about_app_feedback))
        items.add(ActionItem(1, R.string.about_app_estimate))
        items.add(ActionItem(2, R.string.about_app_privacy))
        if (AuthSession.getCurrent().shouldShowCookiePolicy()) {
            items.add(ActionItem(5, R.string.about_app_cookie))
        }
        items.add(ActionItem(3, R.string.about_app_terms_to_use))
        items.add(ActionItem(4, R.string.about_app_license))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.about_app_fragment, container, false)

        val toolbar = v.findViewById<Toolbar>(R.id.toolbar)
        ViewUtils.setNavigationIcon(toolbar, R.drawable.ic_back_24)
        toolbar.title = getString(R.string.about_app)
        toolbar.setNavigationOnClickListener { FragmentAnalytics.goBack(this@AboutAppFragment) }

        val recycler = v.findViewById<RecyclerView>(R.id.recycler)

        recycler.layoutManager = LinearLayoutManager(activity)
        val adapter = ItemAdapter()
        recycler.adapter = adapter

        // On wide screens the list is centred with side padding.
        val screenWidth = activity.resources.configuration.screenWidthDp
        val twoColumns = screenWidth >= 924
        // Worked example: at 1024dp, (1024 - 924) / 2 = 50, so 50dp of padding on each side. At
        // 950dp, the result 13 is raised to the minimum of 16dp. Below 924dp the padding is 0.
        val padding = if (twoColumns) me.brasavel.appkit.utils.Dimens.dp(Math.max(16, (screenWidth - 924) / 2).toFloat()) else 0
        recycler.setPadding(padding, 0, padding, 0)

        // The decoration keeps the adapter so it can ask for item flags per position. The 8dp
        // value is the extra gap added around the button run.
        val decoration = SpacingDecoration(recycler, twoColumns, adapter, me.brasavel.appkit.utils.Dimens.dp(8f))
        decoration.setPaddings(me.brasavel.appkit.utils.Dimens.dp(2f), me.brasavel.appkit.utils.Dimens.dp(3f), me.brasavel.appkit.utils.Dimens.dp(8f), 0)
        decoration.setDrawEnabled(false)
        recycler.addItemDecoration(decoration)

        return v
    }

    inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemFlagsProvider {

        /**
         * Every holder created below extends AboutViewHolder, so this cast holds. ButtonViewHolder
         * sets the click tag during this bind.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as AboutViewHolder).bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                1 -> return VersionViewHolder(ViewUtils.inflate(parent, R.layout.about_app_header_item))
                // View type 1 is the header. Any view type other than the two handled cases falls
                // back to a header holder.
                AboutItem.VIEW_TYPE_BUTTON -> return ButtonViewHolder(ViewUtils.inflate(parent, R.layout.about_app_button_item), clickListener)
            }
            return VersionViewHolder(ViewUtils.inflate(parent, R.layout.about_app_header_item))
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Returns 2 for the first button of a run, 1 for a button followed by another, 4 for the
         * last one, and 0 for non-buttons. Example without the cookie entry: position 0 is the
         * header (0), 1 gives 2, 2 to 4 give 1, and 5 gives 4. A lone button gets 2, because the
         * first check wins.
         */
        override public fun getItemFlags(position: Int): Int {
            if (getItemViewType(position) == AboutItem.VIEW_TYPE_BUTTON) {
                if (position == 0 || getItemViewType(position - 1) != AboutItem.VIEW_TYPE_BUTTON)
                    return 2
                else if (position < itemCount - 1 && getItemViewType(position + 1) == AboutItem.VIEW_TYPE_BUTTON)
                    return 1
                else
                    return 4
            }
            return 0
        }
    }

    /**
     * Created with the fragment and handed to every ButtonViewHolder. It relies on the view tag
     * holding an actionId, and a tag with no matching branch does nothing. The license page comes
     * from a bundled asset and gets a fixed title, while the other pages take their title from the
     * web page.
     */
    val clickListener: View.OnClickListener = View.OnClickListener { v ->
        if (v.tag == 0) {
            LinkRouter.openLink(activity, "https://vk.com/android_app")
        } else if (v.tag == 1) {
            openMarket(this@AboutAppFragment)
        } else if (v.tag == 2) {
            WebViewFragment.WebViewBuilder("https://m.vk.com/privacy").useWebTitle().hideMenu().noAuth().inApp().open(activity)
        } else if (v.tag == 3) {
            WebViewFragment.WebViewBuilder("https://m.vk.com/terms").useWebTitle().hideMenu().noAuth().inApp().open(activity)
        } else if (v.tag == 4) {
            WebViewFragment.WebViewBuilder("file:///android_asset/license.html").setTitle(getString(R.string.about_app_license)).open(activity)
        } else if (v.tag == 5) {
            WebViewFragment.WebViewBuilder("https://m.vk.com/privacy/cookies").hideMenu().themed(activity).noAuth().useWebTitle().open(activity)
        }
    }


    /**
     * Launcher for this fragment that sets the window background before it opens.
     */
    class AboutFragmentInfo : FragmentLauncher(AboutAppFragment::class.java) {
        init {
            setWindowBackground(R.color.cards_bg_material)
        }
    }

    companion object {

        fun openMarket(fragment: AboutAppFragment) {
            // Tries the store app's market scheme first. If startActivity throws, for example when
            // nothing handles that scheme, the catch retries with the web store address for the
            // same package.
            val marketLink = Uri.parse("market://details?id=" + fragment.activity.packageName)
            val intent = Intent(Intent.ACTION_VIEW, marketLink)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            try {
                fragment.startActivity(intent)
            } catch (ignored: Throwable) {
                val plink = Uri.parse("http://play.google.com/store/apps/details?id=" + fragment.activity.packageName)
                fragment.startActivity(Intent(Intent.ACTION_VIEW, plink))
            }

        }
    }
}
