/*
 * Forwards a RecyclerView's attach, detach and scroll callbacks to a WebCacheScrollHelper, which
 * gets the URL for each position from the current title provider's titleFor. The URL source is
 * registered once at construction, and because it reads titleProvider on every lookup, replacing
 * the provider needs no new registration.
 */
package sova.x.im.recycler

import android.support.v7.widget.RecyclerView
import com.vk.articles.webcache.PreloadUrlSource
import com.vk.articles.webcache.WebCacheScrollHelper
import com.vk.im.engine.internal.scroll.RecyclerScrollListener

class ScrollDelegate : RecyclerScrollListener() {

    private val scrollListener = WebCacheScrollHelper(6)
    private val textLookup = object : PreloadUrlSource {
        // Returns null while no provider is set.
        override fun getUrlAt(position: Int): String? = titleProvider?.titleFor(position)
    }

    private var callbacks: RecyclerScrollListener.TitleProvider? = null

    override var titleProvider: RecyclerScrollListener.TitleProvider?
        get() = callbacks
        set(provider) {
            callbacks = provider
        }

    override fun attachTo(view: RecyclerView) = scrollListener.attach(view)

    override fun detachFrom(view: RecyclerView) = scrollListener.detach(view)

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) = scrollListener.onScrolled(view, dx, dy)

    override fun onScrollStateChanged(view: RecyclerView, state: Int) = scrollListener.onScrollStateChanged(view, state)

    /**
     * Runs after the property initializers, so scrollListener and textLookup already exist here.
     */
    init {
        scrollListener.setUrlSource(textLookup)
    }
}
