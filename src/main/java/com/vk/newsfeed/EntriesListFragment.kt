/*
 * Hosts a paginated news list and forwards lifecycle, scroll, back and activity-result events to a
 * presenter that subclasses supply through createPresenter. The presenter is created in onCreate,
 * before onCreateView asks it for the adapter, so that order must hold. onCreateView builds the
 * list and toolbar references and onViewCreated wires the listeners; onDestroyView drops those
 * references, after which the view-dependent methods do nothing. The nested layout managers keep a
 * failure while recycling a child from propagating, and instead hide the keyboard and clear focus.
 */
package com.vk.newsfeed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import com.vk.core.fragments.BaseFragment
import com.vk.core.fragments.HostFragment
import com.vk.core.util.WindowUtils
import com.vk.extensions.createScrollHelper
import com.vk.extensions.find
import com.vk.im.ui.utils.decoration.RecycledPool
import com.vk.lists.ItemListAdapter
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.NavigationHost
import com.vk.newsfeed.contracts.NewsfeedContract
import com.vk.newsfeed.holders.EntryViewHolder
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import me.brasavel.appkit.views.RecyclerScrollHelper
import me.brasavel.appkit.views.UsableRecyclerView
import sova.x.R
import sova.x.ViewUtils
import sova.x.attachments.MarketAttachment
import sova.x.helpers.ContentBackHelper
import sova.x.fragments.market.GoodFragment
import sova.x.ui.ListAnimationHelper
import sova.app.utils.L

abstract class EntriesListFragment : BaseFragment(), NewsfeedContract.NewsfeedView {
    /**
     * Assigned in onCreate; createAdapter dereferences it with !!, so createAdapter must not run
     * earlier.
     */
    private var presenter: NewsfeedContract.NewsfeedPresenter? = null
    protected var toolbar: Toolbar? = null
        private set
    protected var listView: RecyclerPaginatedView? = null
        private set
    /**
     * Mirrors the last setHasOptionsMenu call and decides whether updateOptionsMenu inflates items
     * into the toolbar.
     */
    private var optionsMenuEnabled = false
    protected var scrollHelper: ListAnimationHelper? = null
        private set
    /**
     * Captured in onCreateView before the animator is removed from the list;
     * enableItemAnimations(true) puts it back, and it stays null if the list had none.
     */
    private var defaultItemAnimator: RecyclerView.ItemAnimator? = null
    /**
     * Kept so it can be reapplied to the scroll helper that onConfigurationChanged rebuilds.
     */
    private var animationsEnabled = true

    class FocusableLinearLayoutManager(context: Context, fragment: HostFragment) : LinearLayoutManager(context) {
        /**
         * The weak reference keeps the layout manager from holding the fragment; if the fragment
         * is gone or has no view, the caught error is simply dropped.
         */
        private val viewRef = WeakReference(fragment)

        override fun removeAndRecycleViewAt(index: Int, recycler: RecyclerView.Recycler) {
            try {
                // Any Throwable from the base removal is caught here and never rethrown.
                super.removeAndRecycleViewAt(index, recycler)
            } catch (t: Throwable) {
                val view = viewRef.get()?.view
                if (view != null) {
                    WindowUtils.hideKeyboard(view)
                    view.clearFocus()
                }
            }

        }
    }

    class FocusableGridLayoutManager(context: Context, fragment: HostFragment, spanCount: Int) : GridLayoutManager(context, spanCount) {
        /**
         * Same weak-reference handling as the linear variant, for a grid with spanCount columns.
         */
        private val viewRef = WeakReference(fragment)

        override fun removeAndRecycleViewAt(index: Int, recycler: RecyclerView.Recycler) {
            try {
                super.removeAndRecycleViewAt(index, recycler)
            } catch (t: Throwable) {
                val view = viewRef.get()?.view
                if (view != null) {
                    WindowUtils.hideKeyboard(view)
                    view.clearFocus()
                }
            }

        }
    }

    override final val fragment: HostFragment
        get () = this

    override final val hostActivity: Activity?
        get () = activity

    override final val isContentVisible: Boolean
        /**
         * Visible only when the fragment is neither hidden nor in the background.
         */
        get () = !isHidden && !isInBackground()

    protected abstract fun createPresenter(): NewsfeedContract.NewsfeedPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super<BaseFragment>.onCreate(savedInstanceState)
        presenter = createPresenter()
    }

    protected open fun createContentView(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.news_entries_fragment, parent, false)
    }

    protected open fun createLayoutManager(): RecyclerView.LayoutManager {
        // Vertical by default; subclasses can override this to supply, for example, the grid
        // variant.
        val layoutManager = FocusableLinearLayoutManager(activity, this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        return layoutManager
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = createContentView(inflater, parent)
        toolbar = root.find<Toolbar>(R.id.toolbar)
        listView = root.find<RecyclerPaginatedView>(R.id.rpb_list)
        listView?.let {
            it.recyclerView.layoutManager = createLayoutManager()
            // The list gets its own RecycledPool instead of sharing the default pool.
            it.recyclerView.setRecycledViewPool(RecycledPool())
            it.recyclerView.setHasFixedSize(true)
            it.setAdapter(createAdapter())
            scrollHelper = it.createScrollHelper(null)
            val recyclerView = it.recyclerView
            if (recyclerView is UsableRecyclerView) {
                recyclerView.setSelectorBoundsProvider(this)
            }
            // Change animations are turned off on the saved animator, so restoring it later does
            // not crossfade updated items.
            recyclerView?.itemAnimator?.let { animator ->
                defaultItemAnimator = animator
                if (animator is SimpleItemAnimator)
                    animator.supportsChangeAnimations = false
            }
            // The list starts with no item animator; animations come back only through
            // enableItemAnimations(true).
            recyclerView?.itemAnimator = null
        }
        return root
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap on the toolbar jumps the list back to the first position.
        toolbar?.setOnClickListener({
            listView?.recyclerView?.scrollToPosition(0)
        })
        listView?.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                presenter?.onScrolled(dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                presenter?.onScrollStateChanged(newState)
            }
        })
        toolbar?.let { toolbar ->
            val host = activity
            // A NavigationHost sets up the toolbar itself; otherwise a back icon is added only
            // when ContentBackHelper asks for one. In both cases a navigation click goes to the
            // presenter.
            if (host is NavigationHost) {
                host.getNavigator().setupToolbar(this, toolbar)
            } else if (ContentBackHelper.needsBackButton(this)) {
                ViewUtils.setNavigationIcon(toolbar, R.drawable.ic_back_24)
            }
            toolbar.setNavigationOnClickListener({ presenter?.onBackClick(this) })
            ContentBackHelper.attachToolbar(this, toolbar)
            // This covers a setHasOptionsMenu(true) that arrived before the toolbar existed; later
            // calls go through refreshOptionsMenu.
            if (optionsMenuEnabled) {
                updateOptionsMenu()
                toolbar.setOnMenuItemClickListener({ onOptionsItemSelected(it) })
            }
        }
        // Arguments reach the presenter only after the list and toolbar listeners are attached.
        presenter?.handleArguments(arguments)
    }

    override final fun getStatusBarOffset(): Int {
        // Above KITKAT the base offset is used; on KITKAT and older a fixed 48 is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            return super<BaseFragment>.getStatusBarOffset()
        }
        return 48
    }

    override fun onPause() {
        // The presenter is paused before the base class, and the window is refreshed in between.
        presenter?.onPause()
        activity?.let({ WindowUtils.updateWindow(it) })
        super<BaseFragment>.onPause()
    }

    override fun onResume() {
        super<BaseFragment>.onResume()
        activity?.let({ WindowUtils.updateWindow(it) })
        presenter?.onResume()
    }

    override fun onAttach(activity: Activity?) {
        super<BaseFragment>.onAttach(activity)
        // Every attach sets the market attachment source to wall.
        MarketAttachment.setSource(GoodFragment.Builder.Source.wall)
    }

    override fun onDetach() {
        toolbar?.setOnClickListener(null)
        super<BaseFragment>.onDetach()
    }

    override fun onDestroyView() {
        // The presenter is told first, while listView and toolbar are still set; after they are
        // nulled, methods that use them become no-ops.
        presenter?.onDestroyView()
        listView = null
        toolbar = null
        super<BaseFragment>.onDestroyView()
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super<BaseFragment>.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super<BaseFragment>.onConfigurationChanged(newConfig)
        presenter?.onConfigurationChanged()
        // The scroll helper is rebuilt for the new configuration and gets the stored
        // animationsEnabled flag again.
        scrollHelper = listView?.createScrollHelper(null)
        scrollHelper?.setEnabled(animationsEnabled)
        activity?.let({ WindowUtils.updateWindow(it) })
    }

    open fun createAdapter(): ItemListAdapter<*, RecyclerView.ViewHolder> {
        // Casts the presenter's adapter to the list's adapter type and throws if the presenter is
        // still null.
        return presenter!!.getAdapter() as ItemListAdapter<*, RecyclerView.ViewHolder>
    }

    override final fun getRecyclerView(): RecyclerView? {
        return if (listView != null) listView!!.recyclerView else null
    }

    override final fun getPaginatedView(): RecyclerPaginatedView? {
        return listView
    }

    override fun setHasOptionsMenu(hasMenu: Boolean) {
        super<BaseFragment>.setHasOptionsMenu(hasMenu)
        optionsMenuEnabled = hasMenu
        // The menu is rebuilt at once, either in the toolbar or through the activity.
        refreshOptionsMenu()
    }

    fun refreshOptionsMenu() {
        if (toolbar != null) {
            updateOptionsMenu()
        } else {
            // Without a toolbar, the activity's menu is invalidated instead.
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Clears the toolbar menu and refills it through onCreateOptionsMenu only when enabled; any
     * Throwable is logged and ignored, so a failure can leave the menu empty or partly filled.
     */
    private fun updateOptionsMenu() {
        try {
            if (toolbar == null) {
                return
            }
            toolbar!!.menu.clear()
            if (optionsMenuEnabled) {
                onCreateOptionsMenu(toolbar!!.menu, activity?.menuInflater)
            }
        } catch (e: Throwable) {
            L.d(e)
        }

    }

    override final fun onShown() {
        super<BaseFragment>.onShown()
        presenter?.onShown()
    }

    fun setAnimationsEnabled(enabled: Boolean) {
        animationsEnabled = enabled
        // The flag is stored even when no scroll helper exists yet, so a rebuilt helper picks it
        // up.
        scrollHelper?.setEnabled(animationsEnabled)
    }

    override final fun runDelayed(action: () -> Unit, delayMs: Long) {
        postDelayed(action, delayMs)
    }

    override final fun addDisposable(disposable: Disposable) {
        disposeOnDestroy(disposable)
    }

    override final fun addScrollListener(scrollListener: AbsListView.OnScrollListener) {
        (listView?.recyclerView as? UsableRecyclerView)?.let { RecyclerScrollHelper(it).setScrollListener(scrollListener) }
    }

    override final fun enableItemAnimations(enable: Boolean) {
        val rv = listView?.recyclerView
        val doAction = {
            rv?.itemAnimator = if (enable) {
                defaultItemAnimator
            } else {
                null
            }
        }

        // With an animator attached, the swap waits until it reports that its running animations
        // have finished; without one, it happens at once.
        val animator = rv?.itemAnimator
        if (animator != null) {
            animator.isRunning(AnimatorFinishedListener(doAction))
        } else {
            doAction()
        }
    }

    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Annotated @CallSuper, yet it forwards only to the presenter and does not call the base
        // implementation.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override final fun onBackPressed(): Boolean {
        // The presenter gets the first chance; the base class handles the press only when the
        // presenter does not consume it.
        return presenter?.onBackPressed() == true || super<BaseFragment>.onBackPressed()
    }

    // Selector bounds cover all consecutive children that show the same entry.
    override final fun getSelectorBounds(v: View, outRect: Rect) {
        // A view outside the recycler's children cannot occur without a list, so without one
        // outRect is left untouched.
        val parent = listView?.recyclerView ?: return

        val vh = parent.getChildViewHolder(v)
        // Views without an EntryViewHolder get just their own bounds.
        if (vh !is EntryViewHolder) {
            outRect.set(v.left, v.top, v.right, v.bottom)
            return
        }
        outRect.left = v.left
        outRect.right = v.right
        val curEntry = vh.entry
        val childCount = parent.childCount
        var i = 0
        var topFound = false
        var bottomFound = false
        // Children are scanned in order: the first child with an equal entry sets top, and the
        // first child with a different entry after that closes the run at the previous child's
        // bottom. For children A, B, B, C with v showing B, top is child 1's top and bottom is
        // child 2's bottom. Children without an EntryViewHolder neither start nor end a run.
        while (i < childCount) {
            val child = parent.getChildAt(i) ?: break
            val innerVh = parent.getChildViewHolder(child) as? EntryViewHolder
            if (innerVh != null) {
                val foundEntry = innerVh.entry
                if (!topFound && curEntry == foundEntry) {
                    outRect.top = child.top
                    topFound = true
                } else if (topFound && curEntry != foundEntry) {
                    bottomFound = true
                    val bottomView: View = parent.getChildAt(i - 1)
                    outRect.bottom = bottomView.bottom
                    break
                }
            }
            i++
        }
        // When the run reaches the last child, it is extended to the list's height; if no match
        // was found, top and bottom keep their incoming values.
        if (!bottomFound && topFound) {
            outRect.bottom = parent.height
        }
    }
}
