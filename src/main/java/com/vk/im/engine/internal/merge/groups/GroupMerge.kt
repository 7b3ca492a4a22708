/*
 * Stamps each group with the given sync time and requires every id to be positive, then puts all
 * groups in one call. A non-positive id throws IllegalArgumentException before the put. Groups
 * earlier in the loop already carry the new syncTime at that point.
 */
package com.vk.im.engine.internal.merge.groups

import android.util.SparseArray
import com.vk.core.extensions.copyValues
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.models.groups.Group

class GroupMerge(model: SparseArray<Group>, private val time: Long) : Transformer<Unit>() {

    private val groups: Collection<Group> = model.copyValues()

    override fun doMap(env: EngineApi) {
        for (group in groups) {
            group.syncTime = time
            require(group.id > 0) { "Group id <= 0 " + group.id }
        }

        env.storage.groupsDelegate.put(groups)
    }

}
