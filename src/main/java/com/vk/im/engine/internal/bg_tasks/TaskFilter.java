/*
 * Predicate deciding whether one background task matches.
 */
package com.vk.im.engine.internal.bg_tasks;

public interface TaskFilter {
    boolean accept(BgTask task);
}
