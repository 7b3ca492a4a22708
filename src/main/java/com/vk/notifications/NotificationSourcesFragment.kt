package com.vk.notifications

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.common.fragment.BaseFragment
import com.vk.extensions.find
import com.vk.extensions.setBackNavigation
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import sova.x.R
import sova.x.UserProfile
import sova.x.data.VKList

/**
 * A notification settings category that lists people and communities, page by page, under the category's title.
 * Subclasses give the rows' adapter and the request of a page.
 */
abstract class NotificationSourcesFragment : BaseFragment(), Paginator.PageLoader<VKList<UserProfile>> {

    protected abstract val adapter: NotificationSourcesAdapter
    private var paginator: Paginator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_base_fragment, container, false)
        val toolbar = view.find<Toolbar>(R.id.toolbar)
        toolbar.title = arguments?.getString(TITLE)
        toolbar.setBackNavigation(this) { activity?.onBackPressed() }
        val list = view.find<RecyclerPaginatedView>(R.id.rpb_list)
        list.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()
        list.setAdapter(adapter)
        paginator = Paginator.builder(this).setPageSize(PAGE_SIZE).buildAndBind(list)
        return view
    }

    override fun onDestroyView() {
        paginator?.destroy()
        paginator = null
        super.onDestroyView()
    }

    override fun loadFirstPage(paginator: Paginator, isReload: Boolean): Observable<VKList<UserProfile>> = loadNext(0, paginator)

    override fun onNewData(observable: Observable<VKList<UserProfile>>, isReload: Boolean, paginator: Paginator) {
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe({ list ->
            if (isReload) adapter.setItems(list) else adapter.addItems(list)
            paginator.setTotalCount(list.total)
        }, { /* the paginator shows the error */ }).disposeOnDestroy()
    }

    open class Builder(fragment: Class<out NotificationSourcesFragment>) : FragmentLauncher(fragment) {
        fun withTitle(title: String?): Builder {
            args.putString(TITLE, title)
            return this
        }
    }

    companion object {
        private const val TITLE = "title"
        private const val PAGE_SIZE = 50
    }
}
