/*
 * Lets a message model answer questions about its attaches and edit them in place, optionally
 * walking into forwarded messages. Each method checks the message's own attaches list first and
 * then, when asked, calls the same-named method on every forward, so a forward chain is searched
 * depth-first with outer attaches ahead of nested ones. Implementers supply text, a mutable
 * attaches list and forwards, and the rest is default code. Methods match by localId, by exact
 * class or, when collecting, by assignable class.
 */
package com.vk.im.engine.models.messages

import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachGiftSimple
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct

interface MessageAttachments : MessageUtils {

    /**
     * message text
     */
    val text: String

    val hasTitle: Boolean
        get() = text.isNotEmpty()

    val hasAttaches: Boolean
        get() = attaches.isNotEmpty()

    val attaches: MutableList<Attach>

    val hasForwards: Boolean
        get() = forwards.isNotEmpty()

    val forwards: List<FwdMsg>

    /**
     * Despite the name, this matches on localId. It returns true on the first own attach with that
     * id, and only if deep is set does it ask each forward to search recursively.
     */
    fun hasAttachOfType(localId: Int, deep: Boolean): Boolean {
        if (hasAttaches) {
            val size = attaches.size
            for (i in 0 until size) {
                if (attaches[i].localId == localId) {
                    return true
                }
            }
        }
        if (deep && hasForwards) {
            val size = forwards.size
            for (i in 0 until size) {
                if (forwards[i].hasAttachOfType(localId, deep)) {
                    return true
                }
            }
        }
        return false
    }

    fun hasAttachClass(clazz: Class<out Attach>, deep: Boolean = false): Boolean {
        if (hasAttaches) {
            val size = attaches.size
            for (i in 0 until size) {
                val item = attaches[i]::class.java
                // This is exact class equality, so a subclass of clazz does not count;
                // collectAttaches differs by also accepting subclasses.
                if (item == clazz) {
                    return true
                }
            }
        }
        if (deep && hasForwards) {
            val size = forwards.size
            for (i in 0 until size) {
                if (forwards[i].hasAttachClass(clazz, deep)) {
                    return true
                }
            }
        }
        return false
    }

    fun <T : Attach> getAttachesOf(clazz: Class<T>, deep: Boolean): List<T> {
        val res = ArrayList<T>()
        collectAttaches(clazz, deep, res)
        return res
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Attach> collectAttaches(clazz: Class<T>, deep: Boolean, res: MutableList<T>) {
        if (hasAttaches) {
            for (attach in attaches) {
                // Accepts clazz and any of its subclasses, and this check is what backs the
                // unchecked cast below.
                if (clazz.isAssignableFrom(attach::class.java)) {
                    res.add(attach as T)
                }
            }
        }
        if (deep && hasForwards) {
            for (message in forwards) {
                // Each forward builds its own list, recursing as far as the forward chain goes,
                // and its matches are appended after this message's own.
                val list = message.getAttachesOf(clazz, deep)
                res.addAll(list)
            }
        }
    }

    /**
     * Returns true when all own attaches share one class, checked pairwise against the previous
     * item; an empty list counts as uniform. With deep, each forward must be uniform by itself,
     * but classes are not compared across messages, so own photos plus a forward holding only
     * audio still returns true.
     */
    fun hasUniformAttaches(deep: Boolean): Boolean {
        if (hasAttaches) {
            // Index 0 is read only after hasAttaches has confirmed that the list is non-empty.
            var prevAttach: Attach = attaches[0]
            val size = attaches.size
            for (i in 1 until size) {
                val item = attaches[i]
                if (item::class.java != prevAttach::class.java) {
                    return false
                }
                prevAttach = item
            }
        }
        if (deep && hasForwards) {
            val size = forwards.size
            for (i in 0 until size) {
                if (!forwards[i].hasUniformAttaches(deep = true)) {
                    return false
                }
            }
        }
        return true
    }

    fun hasGiftAttach(deep: Boolean): Boolean {
        // Both checks use exact classes, so only these two gift types match and their subclasses
        // do not.
        return hasAttachClass(AttachGiftSimple::class.java, deep) ||
                hasAttachClass(AttachGiftStickersProduct::class.java, deep)
    }

    fun getAttachByType(localId: Int): Attach? {
        if (hasAttaches) {
            val size = attaches.size
            for (i in 0 until size) {
                val item = attaches[i]
                if (item.localId == localId) {
                    return item
                }
            }
        }
        // Forwards are always searched here because there is no deep flag, and the first match in
        // depth-first order wins.
        if (hasForwards) {
            val size = forwards.size
            for (i in 0 until size) {
                val item = forwards[i].getAttachByType(localId)
                if (item != null) {
                    return item
                }
            }
        }
        return null
    }

    fun getAllAttaches(deep: Boolean): Collection<Attach> {
        // Returns a shared empty list when nothing could be collected, which skips allocating a
        // new list.
        if (!hasAttaches && !(deep && hasForwards)) {
            return emptyList()
        }
        val all = ArrayList<Attach>()

        collectAllAttaches(deep, all)

        return all
    }

    fun collectAllAttaches(deep: Boolean, res: MutableList<Attach>) {
        if (hasAttaches) {
            res.addAll(attaches)
        }
        if (hasForwards && deep) {
            val size = forwards.size
            for (i in 0 until size) {
                forwards[i].collectAllAttaches(deep, res)
            }
        }
    }

    /**
     * Replaces every attach with the same localId, not just the first. It does this in this
     * message and, regardless of depth, in all forwards.
     */
    fun updateAttach(attach: Attach) {
        if (hasAttaches) {
            val size = attaches.size
            for (i in 0 until size) {
                if (attaches[i].localId == attach.localId) {
                    attaches[i] = attach
                }
            }
        }
        if (hasForwards) {
            val size = forwards.size
            for (i in 0 until size) {
                forwards[i].updateAttach(attach)
            }
        }
    }

    fun replaceAttaches(
        deep: Boolean,
        matched: (Attach) -> Boolean,
        getNew: (Attach) -> Attach
    ) {
        if (!hasAttaches && !(deep && hasForwards)) {
            return
        }
        if (hasAttaches) {
            val iter = attaches.listIterator()
            while (iter.hasNext()) {
                val curr = iter.next()
                if (matched.invoke(curr)) {
                    // set swaps the element in place without changing the list size, so iteration
                    // continues with the next original item; getNew receives the old attach.
                    iter.set(getNew.invoke(curr))
                }
            }
        }
        if (hasForwards && deep) {
            for (i in 0 until forwards.size) {
                forwards[i].replaceAttaches(deep, matched, getNew)
            }
        }
    }
}
