/*
 * Entry view types 1 to 3 get fixed ids from their own data. All other types pack three fields
 * into one Long, so repeated parts of one message still get distinct ids.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.annotation.SuppressLint

import com.vk.im.engine.models.Direction
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList

import java.util.concurrent.TimeUnit

/**
 * Computes stable item ids: the view type in the top bits, then the entry's
 * index within its message group and the message local id.
 */
class ItemIdCalculator {

    @SuppressLint("SwitchIntDef")
    fun getEntryId(entries: EntryList, position: Int): Long {
        val entry = entries.get(position)
        val viewType = entry.viewType
        when (viewType) {
            // View type 1 has a single id. Type 2 is keyed by its scopeDate in seconds, so
            // 1_500_000 ms gives 1500. Type 3 is keyed by direction: 0 for AFTER and 1 otherwise.
            1 -> return makeId(1, 0)

            2 -> return makeId(2, TimeUnit.MILLISECONDS.toSeconds(entry.scopeDate).toInt())

            3 -> return makeId(3, if (entry.direction == Direction.AFTER) 0 else 1)
        }

        val group = entries.get(position).msg

        // Counts how many entries directly before this one belong to the same message; an entry
        // with no message stops the count.
        var indexInGroup = 0
        if (group != null) {
            for (i in position - 1 downTo 0) {
                val m1 = group.localId
                val m2 = entries.get(i).msg ?: break
                if (m1 == m2.localId) {
                    indexInGroup++
                } else {
                    break
                }
            }
        }

        // Example: view type 4 with two earlier entries of message 42 gives (4 shl 56) or (2 shl
        // 32) or 42.
        val viewTypeMask = entry.viewType.toLong() shl 56
        val positionMask = indexInGroup.toLong() shl 32
        val dataMask = (group?.localId ?: 0).toLong()
        return viewTypeMask or positionMask or dataMask
    }

    private fun makeId(viewType: Int, data: Int): Long {
        return (viewType.toLong() shl 56) or data.toLong()
    }
}
