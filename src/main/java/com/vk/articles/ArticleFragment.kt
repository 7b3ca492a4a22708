package com.vk.articles

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.articles.model.Article
import com.vk.articles.webcache.WebPagePreloader
import com.vk.navigation.FragmentLauncher
import me.brasavel.appkit.fragments.ToolbarFragment

/**
 * The article reader: the article's page in the reader view that WebPagePreloader keeps (often
 * already loaded), under a toolbar with the article's title. When the screen goes, the view goes
 * back to the preloader for the next article.
 */
class ArticleFragment : ToolbarFragment() {

    private var articleView: LiveView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(arguments.getString(ARG_TITLE))
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = WebPagePreloader.takeArticleView(inflater.context, arguments.getString(ARG_URL), null)
        // The shared view may still sit in the screen that had it before.
        (view.parent as? ViewGroup)?.removeView(view)
        articleView = view
        return view
    }

    override fun onDestroyView() {
        articleView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.onPause()
            WebPagePreloader.setSharedArticleView(it)
        }
        articleView = null
        super.onDestroyView()
    }

    /**
     * Opens an article; fromSnippet is set for a link snippet's page (no article of the API
     * behind it), which the reader shows the same way.
     */
    object ArticleFragmentHelper {
        @JvmStatic
        fun open(context: Context, article: Article, fromSnippet: Boolean) {
            val args = Bundle()
            args.putString(ARG_URL, article.viewUrl)
            args.putString(ARG_TITLE, article.title)
            FragmentLauncher(ArticleFragment::class.java, args).open(context)
        }
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"

        @JvmField
        val helper = ArticleFragmentHelper

        @JvmStatic
        fun open(context: Context, article: Article, fromSnippet: Boolean) = ArticleFragmentHelper.open(context, article, fromSnippet)
    }
}
