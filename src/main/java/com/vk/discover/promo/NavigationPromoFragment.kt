/*
 * Hosts the navigation promo: a ViewPager of intro pages over an OutputView that draws the
 * animated carousel. Pager callbacks forward the scroll offset, selected page and scroll state to
 * the OutputView, and send the selected page to the page indicator. The current page is tracked so
 * that a configuration change can rebind the adapter and restore that page. Finishing or pressing
 * back marks the promo as shown, both in the local session and through an account flags request.
 */
package com.vk.discover.promo

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.vk.common.fragment.BaseFragment
import com.vk.core.view.FitSystemWindowsFragmentWrapperFrameLayout
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.NavigationHandle
import sova.x.api.account.AccountFlagsRequest
import sova.ui.widget.PageIndicator
import sova.x.R
import sova.x.auth.AuthSession

class NavigationPromoFragment : BaseFragment(), IntroPagerAdapter.PromoPagerListener, NavigationHandle {

    private var viewPager: ViewPager? = null
    private var indicator: PageIndicator? = null
    private var carouselView: OutputView? = null
    private var adapter: IntroPagerAdapter? = null
    /**
     * Last page reported by onPageSelected; onNext and onConfigurationChanged read it.
     */
    private var currentPage = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.discover_new_intro_promo_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the status bar background to white only when hosted in the system-window wrapper.
        val parent = view.parent
        if (parent is FitSystemWindowsFragmentWrapperFrameLayout) {
            parent.setStatusBarBackgroundColor(Color.WHITE)
        }
        carouselView = view.findViewById(R.id.carouselView)
        // Lays out the carousel view for the current orientation before the pager starts sending
        // scroll events.
        updateLayoutForOrientation(resources.configuration)
        viewPager = view.findViewById<ViewPager>(R.id.pager)
        viewPager?.run {
            addOnPageChangeListener(pageChangeListener)
            this@NavigationPromoFragment.adapter = IntroPagerAdapter(arrayOf(PromoItem(R.string.promo_title_design, R.string.promo_detail_design), PromoItem(R.string.promo_title_navigation, R.string.promo_detail_navigation), PromoItem(R.string.promo_title_notifications, R.string.promo_detail_notifications), PromoItem(R.string.promo_title_discovery, R.string.promo_detail_discovery)), this@NavigationPromoFragment)
            adapter = this@NavigationPromoFragment.adapter
            indicator = view.findViewById(R.id.intro_page_indicator)
            indicator?.run {
                setVisibility(View.VISIBLE)
                // The indicator count comes from the adapter's fixed page count, which matches the
                // four items built above.
                setCountOfPages(IntroPagerAdapter.getPageCount())
            }
        }
    }

    /**
     * Landscape pins the carousel view to the left edge and centers it vertically, while portrait
     * centers it horizontally. Both fill the parent and pass the orientation on to the drawable.
     */
    private fun updateLayoutForOrientation(configuration: Configuration) {
        carouselView?.run {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val params = RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                params.setMargins(0, 0, 0, 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
                setLayoutParams(params)
            } else {
                val params = RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                params.setMargins(0, 0, 0, 0)
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                setLayoutParams(params)
            }
            setOrientation(configuration.orientation)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation(newConfig)
        viewPager?.run {
            // Reassigning the adapter rebuilds the pages, then the saved page is restored without
            // animation.
            this.adapter = this@NavigationPromoFragment.adapter
            setCurrentItem(currentPage, false)
            indicator?.setCurrentPage(currentPage, false)
        }
    }

    /**
     * Detaches the page listener and releases the carousel drawable before dropping the view
     * references.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewPager?.run {
            removeOnPageChangeListener(pageChangeListener)
        }
        carouselView?.release()
        carouselView = null
        viewPager = null
        indicator = null
    }

    /**
     * Advances to the page after currentPage.
     */
    override fun onNext() {
        viewPager?.setCurrentItem(currentPage + 1)
    }

    /**
     * Records the promo as shown locally and on the account, then closes the hosting activity.
     */
    override fun onFinish() {
        AuthSession.edit().setNavigationPromoShown(true).save()
        AccountFlagsRequest().setNavigationPromoShown(true).execute()
        activity.finish()
    }

    /**
     * Pressing back also counts as having seen the promo, before the default back handling runs.
     */
    override fun onBackPressed(): Boolean {
        AuthSession.edit().setNavigationPromoShown(true).save()
        AccountFlagsRequest().setNavigationPromoShown(true).execute()
        return super.onBackPressed()
    }

    private val pageChangeListener = object: ViewPager.OnPageChangeListener {

        // Scroll offsets go straight to the carousel drawable on every scroll callback.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            carouselView?.setPageScroll(position, positionOffset)
        }

        override fun onPageSelected(position: Int) {
            currentPage = position
            indicator?.setCurrentPage(currentPage, true)
            carouselView?.selectPage(currentPage)
        }

        override fun onPageScrollStateChanged(state: Int) {
            carouselView?.setScrollState(state)
        }
    }

    class PromoItem(@StringRes val titleRes: Int, @StringRes val messageRes: Int)

    class NavigationPromoFragmentWrapper: FragmentLauncher(NavigationPromoFragment::class.java)
}
