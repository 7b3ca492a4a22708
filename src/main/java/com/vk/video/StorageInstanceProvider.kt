/*
 * Exposes the shared segments storage as a function, for use by lazy.
 */
package com.vk.video

object StorageInstanceProvider : () -> VideoViewedSegmentsStorage {
    override fun invoke(): VideoViewedSegmentsStorage {
        return VideoViewedSegmentsStorage.InstanceHolder.getInstance()
    }
}
