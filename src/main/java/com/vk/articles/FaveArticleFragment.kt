/*
 * Shows the user's favourite articles in a paginated list and lets them open or remove each one.
 * The fragment is the Paginator's page loader: loadFirstPage and loadNext ask GetArticles for
 * pageSize items at an offset, and onNewData replaces or appends adapter items and passes on the
 * total count. View-bound fields exist only between onCreateView and onDestroyView, where the
 * paginator is also destroyed. Each row holder binds one Article, dims unavailable ones, and
 * offers a popup menu whose remove action calls RemoveArticle and drops the item from the shared
 * adapter on success.
 */
package com.vk.articles

import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.api.fave.GetArticles
import com.vk.api.fave.RemoveArticle
import com.vk.articles.model.Article
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.ToastUtils
import com.vk.extensions.applyWidePaddingWithDecoration
import com.vk.extensions.withProgressDefault
import com.vk.imageloader.view.VKImageView
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.ItemListAdapter
import com.vk.lists.PageRequestListener
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.TimeUtils
import sova.x.data.VKList
import sova.x.ui.recyclerview.ItemFlagsProvider

class FaveArticleFragment : BaseFragment(), Paginator.PageLoader<VKList<Article>> {

    /**
     * Nullable because these exist only while the view does; onDestroyView sets them back to null.
     */
    private var paginatedView: RecyclerPaginatedView? = null
    private var adapter: FaveArticleAdapter? = null
    private var paginator: Paginator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        paginatedView = RecyclerPaginatedView(activity).apply {
            setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()
            // Qualified so it sets the fragment's field, which onNewData fills, rather than
            // anything named adapter on the view that apply receives.
            this@FaveArticleFragment.adapter = FaveArticleAdapter()
            setAdapter(this@FaveArticleFragment.adapter)
            recyclerView?.addItemDecoration(me.brasavel.appkit.views.DividerItemDecoration.create(activity))
            applyWidePaddingWithDecoration(null)
        }

        // Built after the view and adapter exist, since buildAndBind attaches to paginatedView;
        // the request listener does nothing.
        paginator = Paginator.builder(this@FaveArticleFragment)
                .setPageRequestListener(PaginationNoOpListener)
                .buildAndBind(paginatedView)
        return paginatedView!!
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the padding set in onCreateView so it follows the new configuration; the view
        // may already be gone.
        if (paginatedView != null) {
            paginatedView!!.applyWidePaddingWithDecoration(null)
        }
    }

    override fun onDestroyView() {
        paginatedView = null
        adapter = null
        // The paginator is destroyed before its reference is dropped, and super runs only after
        // all view references are cleared.
        paginator?.destroy()
        paginator = null
        super.onDestroyView()
    }

    override fun loadFirstPage(paginator: Paginator, isReversed: Boolean): Observable<VKList<Article>> {
        // The first page always starts at offset 0; isReversed is not used.
        return loadNext(0, paginator)
    }

    override fun loadNext(offset: Int, paginator: Paginator): Observable<VKList<Article>> {
        // With pageSize 20 and offset 40, this requests the articles at positions 40 to 59.
        return GetArticles(paginator.pageSize, offset).toObservable()
    }

    /**
     * If clearOldData is true, the list replaces current items; otherwise it is appended. Load
     * errors go to a callback that ignores them, and a null observable loads nothing.
     */
    override fun onNewData(data: Observable<VKList<Article>>?, clearOldData: Boolean, paginator: Paginator) {
        data?.subscribe({ list ->
            if (clearOldData) {
                adapter?.setItems(list)
            } else {
                adapter?.addItems(list)
            }

            paginator.setTotalCount(list.total)
        }, LoadErrorNoOpCallback)
    }

    /**
     * Used only when removal fails; the item stays in the list.
     */
    private object RemoveErrorCallback : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            ToastUtils.showToast(R.string.common_network_error)
        }
    }

    /**
     * Gets the adapter so that a successful removal can drop this holder's own item.
     */
    class ArticleViewHolder(parent: ViewGroup, adapter: FaveArticleAdapter)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_fave_article, parent, false)) {

        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)!!
        private val textView = itemView.findViewById<TextView>(R.id.tv_text)!!
        private val authorView = itemView.findViewById<TextView>(R.id.tv_author)!!
        private val dateView = itemView.findViewById<TextView>(R.id.tv_date)!!
        private val articleImage = itemView.findViewById<VKImageView>(R.id.iv_article_image)!!
        private val stateIcon = itemView.findViewById<ImageView>(R.id.iv_state_icon)!!
        private val optionsButton = itemView.findViewById<ImageView>(R.id.iv_options)!!

        /**
         * Set by bind; click handlers do nothing while it is still null.
         */
        private var article: Article? = null

        init {
            itemView.setOnClickListener {
                // Unavailable articles are not opened on a row tap.
                val article = this@ArticleViewHolder.article ?: return@setOnClickListener
                if (article.isAvailable()) {
                    ArticleFragment.open(itemView.context, article, false)
                }
            }

            optionsButton.setOnClickListener { view ->
                val menu = PopupMenu(view.context, view)
                val article = this@ArticleViewHolder.article
                // "Open" is offered only for available articles, while "remove" is always offered.
                if (article != null && article.isAvailable()) {
                    menu.menu.add(0, R.id.open_action_menu, 0, optionsButton.resources.getString(R.string.open))
                }
                menu.menu.add(0, R.id.favorites_remove, 0, optionsButton.resources.getString(R.string.favorites_remove))
                menu.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.favorites_remove -> {
                            val article: Article? = this@ArticleViewHolder.article
                            if (article != null) {
                                // On success the item is removed from the adapter by key and its
                                // favourite flag cleared; on failure a network error toast is
                                // shown.
                                RemoveArticle(article.ownerId, article.articleId).toObservable()
                                        .withProgressDefault(itemView.context)
                                        .subscribe({
                                            adapter.removeItemByKey(article)
                                            article.setFavorite(false)
                                            ToastUtils.showToast(R.string.favorites_remove_success)
                                        }, RemoveErrorCallback)
                            }
                        }
                        R.id.open_action_menu -> {
                            val article = this@ArticleViewHolder.article
                            if (article != null) {
                                ArticleFragment.open(parent.context, article, false)
                            }
                        }
                    }
                    // Returns true for every item, marking the click handled.
                    true
                }
                menu.show()
            }
        }

        fun bind(article: Article) {
            this.article = article

            titleView.text = article.title
            authorView.text = article.owner?.name

            // Disabling the row matches the tap handler, which ignores unavailable articles.
            itemView.isEnabled = article.isAvailable()

            if (article.isAvailable()) {
                titleView.setTextColor(ContextCompat.getColor(titleView.context, R.color.muted_black))
                textView.visibility = View.VISIBLE
                textView.text = article.subtitle
            } else {
                // Unavailable articles get a dimmed title and no subtitle; the text is cleared
                // because holders are reused.
                titleView.setTextColor(ContextCompat.getColor(titleView.context, R.color.muted_black_opacity60))
                textView.visibility = View.GONE
                textView.text = null
            }

            if (article.isAvailable()) {
                dateView.text = TimeUtils.formatDate(article.publishedDate.toInt(), dateView.context.resources)

                // A null or blank URL falls back to the generic article icon and clears any image
                // a reused holder still shows.
                val photoUrl = article.getPhotoUrl(116)
                if (!photoUrl.isNullOrBlank()) {
                    articleImage.visibility = View.VISIBLE
                    stateIcon.visibility = View.INVISIBLE
                    articleImage.load(photoUrl)
                } else {
                    articleImage.visibility = View.INVISIBLE
                    stateIcon.visibility = View.VISIBLE
                    articleImage.clear()
                    stateIcon.setImageResource(R.drawable.ic_article_36)
                }

            } else {
                // Banned is checked before protected; any other unavailable article is reported as
                // deleted.
                when {
                    article.isBanned() ->
                        dateView.setText(R.string.article_banned)
                    article.isProtected() ->
                        dateView.setText(R.string.article_protected)
                    else ->
                        dateView.setText(R.string.article_deleted)
                }

                // Unavailable rows always show the delete icon and drop any loaded image.
                articleImage.visibility = View.INVISIBLE
                articleImage.clear()
                stateIcon.visibility = View.VISIBLE
                stateIcon.setImageResource(R.drawable.ic_delete_36)
            }
        }
    }

    class FaveArticleAdapter : ItemListAdapter<Article, RecyclerView.ViewHolder>(), ItemFlagsProvider {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ArticleViewHolder).bind(getItem(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ArticleViewHolder(parent, this)
        }

        override fun getItemFlags(position: Int): Int {
            // Every position reports the same flag value.
            return 1
        }
    }

    /**
     * Requests for pages need no action here, because loading goes through the loader callbacks.
     */
    private object PaginationNoOpListener : PageRequestListener {
        override fun requestPage(offset: Int) {
            //NOP
        }
    }

    /**
     * Load errors are ignored, so the list keeps the items it already had.
     */
    private object LoadErrorNoOpCallback : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            //NOP
        }
    }
}
