/*
 * Keeps the discover items loaded so far, together with the paging cursor, the current item and
 * the subset of recommendation items that the feed displays. append and removeEntry keep items and
 * displayableItems in step under the write lock, while toNewsEntries and serializeTo take the read
 * lock. serializeTo writes the constructor fields in order, and CREATOR reads them back in the
 * same order. init then rebuilds displayableItems from the restored items.
 */
package com.vk.discover

import com.vk.core.serialize.Serializer
import com.vk.dto.discover.DiscoverItem
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import sova.x.NewsEntry

/**
 * stableIdSequence is a constructor parameter so a restored container continues numbering where it
 * left off.
 */
data class DiscoverItemsContainer(val items: MutableList<DiscoverItem> = mutableListOf(),
                                  var current: DiscoverItem? = null,
                                  var nextFrom: String? = null,
                                  var loadTime: Long = System.currentTimeMillis(),
                                  private val stableIdSequence: AtomicLong = AtomicLong(),
                                  var showed: Boolean = true) : Serializer.StreamParcelableAdapter() {

    /**
     * Never serialized; it is derived from items by init and append.
     */
    val displayableItems = mutableListOf<DiscoverItem>()

    private val lock = ReentrantReadWriteLock()

    /**
     * Runs without the lock, since the object is still being constructed.
     */
    init {
        items.forEach {
            if (it.isRecommendation()) {
                displayableItems.add(it)
            }
        }
    }

    /**
     * Resets items, the displayable subset and current, but keeps nextFrom, loadTime and the id
     * counter.
     */
    fun clear() {
        lock.writeLock().withLock {
            items.clear()
            displayableItems.clear()
            current = null
        }
    }

    fun append(list: Collection<@JvmSuppressWildcards DiscoverItem>, nextFrom: String?) {
        lock.writeLock().withLock {
            if (items.isEmpty()) {
                // loadTime marks when the first page arrived into an empty container; later pages
                // leave it alone.
                loadTime = System.currentTimeMillis()
            }
            this.nextFrom = nextFrom
            items.addAll(list)
            list.forEach {
                // Each appended item gets the next id: with the counter at 5, three new items get
                // 6, 7 and 8.
                it.stableId = stableIdSequence.incrementAndGet()
                if (it.isRecommendation()) {
                    displayableItems.add(it)
                }
            }
        }
    }

    fun toNewsEntries(list: Collection<@JvmSuppressWildcards DiscoverItem>?): List<NewsEntry> {
        lock.readLock().withLock {
            // Works on the given list, not on items; recommendation items are expected to carry a
            // post, and a null list gives an empty result.
            return list?.filter { it.isRecommendation() }?.map { it.post!! } ?: mutableListOf()
        }
    }

    fun removeEntry(entry: NewsEntry?) {
        lock.writeLock().withLock {
            val listIterator = items.iterator()
            while (listIterator.hasNext()) {
                val curPost = listIterator.next()
                // Matches by identity, so only the same NewsEntry instance counts, and only the
                // first match is handled.
                if (curPost.post === entry) {
                    // Items whose template allows removal are deleted; others stay in items but
                    // are hidden.
                    if (curPost.template.isCanBeRemoved) listIterator.remove()
                    else curPost.hide(true)
                    break
                }
            }

            val displayIterator = displayableItems.iterator()
            while (displayIterator.hasNext()) {
                val curPost = displayIterator.next()
                if (curPost.post === entry) {
                    // The displayed entry is dropped whether the item was deleted or hidden.
                    displayIterator.remove()
                    break
                }
            }
        }
    }

    /**
     * The field order here must match the reads in createFromSerializer.
     */
    override fun serializeTo(s: Serializer) {
        lock.readLock().withLock {
            s.writeList(items)
            s.writeParcelable(current)
            s.writeString(nextFrom)
            s.writeLong(loadTime)
            s.writeLong(stableIdSequence.get())
            s.writeBoolean(showed)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<DiscoverItemsContainer> = object : Serializer.CreatorAdapter<DiscoverItemsContainer>() {
            override fun createFromSerializer(s: Serializer): DiscoverItemsContainer {
                // A missing list becomes an empty one, so items is never null.
                return DiscoverItemsContainer(
                        s.readList(DiscoverItem.CREATOR) ?: mutableListOf(),
                        s.readParcelable(DiscoverItem::class.java.classLoader),
                        s.readString(),
                        s.readLong(),
                        AtomicLong(s.readLong()),
                        s.readBoolean()
                )
            }

            override fun newArray(size: Int): Array<DiscoverItemsContainer?> {
                return arrayOfNulls<DiscoverItemsContainer>(size)
            }
        }
    }
}
