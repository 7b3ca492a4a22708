/*
 * Shows the settings of one notification category, loaded through a Paginator that calls this
 * fragment's callbacks. Arguments give either a parcelable category or a category name. A category
 * is shown once without a network call, and a name is fetched with GetSettings. After the
 * parcelable is consumed, loadNext switches to the category's id, so any reload fetches fresh
 * data. onNewData titles the toolbar with the category label and hands the category to the adapter
 * as a single page.
 */
package com.vk.notifications.settings

import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.api.notifications.GetSettings
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.AppContextHolder
import com.vk.dto.notifications.settings.NotificationSettingsCategory
import com.vk.extensions.applyWidePaddingWithDecoration
import com.vk.extensions.find
import com.vk.extensions.setBackNavigation
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import io.reactivex.Observable
import sova.x.R
import sova.app.utils.DeviceIdProvider

class NotificationsTypeSettingsFragment : BaseFragment(), Paginator.PaginationCallbacks<NotificationSettingsCategory> {

    companion object {
        /**
         * Keys shared by the SettingsFragmentBuilder constructors and onCreate.
         */
        private val categoryArgKey = "category"
        private val categoryNameArgKey = "category_name"
    }

    /**
     * Non-null only until the first loadNext consumes it.
     */
    private var category: NotificationSettingsCategory? = null
    /**
     * This is the name used for network fetches. It is overwritten with the category's id once the
     * parcelable is consumed.
     */
    private var categoryName: String? = null

    private var toolbar: Toolbar? = null
    private var paginator: Paginator? = null
    private var list: RecyclerPaginatedView? = null
    private var adapter: NotificationSettingsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Which argument is present depends on the builder constructor. If both are null, loadNext
        // falls back to "likes".
        category = arguments?.getParcelable<NotificationSettingsCategory>(categoryArgKey)
        categoryName = arguments?.getString(categoryNameArgKey)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_base_fragment, container, false)

        toolbar = view.find(R.id.toolbar)
        toolbar?.setBackNavigation(this) { activity?.onBackPressed() }
        list = view.find(R.id.rpb_list)
        list?.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR)?.build()
        list?.recyclerView?.setItemAnimator(null)
        adapter = NotificationSettingsAdapter()
        list?.setAdapter(adapter)
        list?.applyWidePaddingWithDecoration(null)

        paginator = Paginator.builder(this).buildAndBind(list)
        return view
    }

    override fun onDestroyView() {
        toolbar = null
        list = null
        adapter = null
        paginator?.destroy()
        paginator = null
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        list?.applyWidePaddingWithDecoration(null)
    }

    override fun loadFirstPage(paginator: Paginator, fromNetwork: Boolean): Observable<NotificationSettingsCategory> {
        return loadNext("0", paginator)
    }

    /**
     * Example: built with category C, the first call returns just(C) and sets categoryName to
     * C.id. A later reload then fetches GetSettings(deviceId, C.id). Built with name "x", every
     * call fetches "x".
     */
    override fun loadNext(from: String, paginator: Paginator): Observable<NotificationSettingsCategory> {
        if (category != null) {
            // The value is captured locally because the field is cleared before returning.
            val category = category!!
            this.categoryName = this.category!!.id
            this.category = null
            return Observable.just(category)
        }

        if (categoryName != null) {
            val categoryName = categoryName as String
            val deviceId = DeviceIdProvider.getDeviceId(AppContextHolder.appContext)
            return GetSettings(deviceId, categoryName).toObservable()
        }

        val deviceId = DeviceIdProvider.getDeviceId(AppContextHolder.appContext)
        // This is the fallback when neither argument was supplied.
        return GetSettings(deviceId, "likes").toObservable()
    }

    override fun onNewData(req: Observable<NotificationSettingsCategory>, fromNetwork: Boolean, paginator: Paginator) {
        // Setting next-from to null makes this a single page. Failures go to CategoryNoOpConsumer,
        // which leaves the list and title as they were.
        req.subscribe({
            toolbar?.setTitle(it.label)
            adapter?.setCategory(it)
            paginator.setNextFrom(null)
        }, CategoryNoOpConsumer)
    }

    /**
     * The category constructor shows the passed data first and fetches on reload. The name
     * constructor always fetches.
     */
    class SettingsFragmentBuilder : FragmentLauncher {

        constructor(category: NotificationSettingsCategory) : super(NotificationsTypeSettingsFragment::class.java) {
            args.putParcelable(categoryArgKey, category)
        }

        constructor(categoryName: String) : super(NotificationsTypeSettingsFragment::class.java) {
            args.putString(categoryNameArgKey, categoryName)
        }
    }
}
