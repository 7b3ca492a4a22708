/*
 * Declares a single refresh operation that an implementer performs when asked.
 */
package com.vk.lists;

public interface Refreshable {
    void refresh();
}
