/*
 * Counts the attaches in a list whose runtime class is exactly the given class, walking the list
 * by index.
 */
package com.vk.im.engine.utils.attaches

import com.vk.im.engine.models.attaches.Attach

fun countAttachesOfType(list: List<Attach>, attachClass: Class<out Attach>): Int {
    if (list.isEmpty()) {
        return 0
    }
    var count = 0
    var i = 0
    val size = list.size
    while (i < size) {
        // Classes are compared by identity, so subclasses of attachClass are not counted.
        if (list[i].javaClass === attachClass) {
            count++
        }
        i++
    }
    return count
}
