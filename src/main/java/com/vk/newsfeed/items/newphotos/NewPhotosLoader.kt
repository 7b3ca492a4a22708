/*
 * Decides whether the new-photos suggestion may appear and collects its data from the device's
 * image store. loadNewPhotos reads NewPhotosState from FeedCache and moves lastShownTime to keep a
 * one-day display window that restarts every fourteen days. It saves the state, and only inside
 * the window queries images taken after lastPhotoTime. scheduleReset runs ResetStateTask, which
 * saves a state whose window has just ended.
 */
package com.vk.newsfeed.items.newphotos

import android.content.Context
import android.provider.MediaStore
import io.reactivex.b.g
import io.reactivex.j
import sova.app.cache.FeedCache
import java.util.concurrent.Callable

class NewPhotosLoader {

    companion object {

        private val PROJECTION = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN)

        object ResetStateTask : Callable<Unit> {

            override fun call() {
                // Both times become one day and one second before now. Example: a reset at T gives
                // lastShownTime T-86401, so canShow is false at once (T > T-86401+86400). It stays
                // false until T+1123199, when fourteen days have passed since lastShownTime, and
                // only photos taken after T-86401 then count as new.
                val time = getCurrentTimeSeconds() - 86400L - 1L
                val state = NewPhotosState(time, time)
                FeedCache.saveNewPhotosState(state)
            }

        }

        @JvmStatic
        fun scheduleReset() {
            // Both consumers ignore their input, so the task's result and any error are dropped.
            val noOpConsumer = g<Unit> { }
            val noOpErrorConsumer = g<Throwable> { }

            val source = j.b(ResetStateTask)
            source.b(io.reactivex.f.a.b())
                .a(io.reactivex.a.b.a.a())
                .a(noOpConsumer, noOpErrorConsumer)
        }

        private fun getCurrentTimeSeconds(): Long {
            return System.currentTimeMillis() / 1000L
        }

        fun loadNewPhotos(context: Context?): NewPhotosResponse {

            if (context == null) return NewPhotosResponse()

            val state = FeedCache.getNewPhotosState()

            val currentTime = getCurrentTimeSeconds()

            // The suggestion may be shown for one day, the window restarts every two weeks
            if (state.lastShownTime == 0L) {
                state.lastShownTime = currentTime
            } else if (currentTime < state.lastShownTime) {
                state.lastShownTime = currentTime - 86400L - 1
            } else if (state.lastShownTime + (14L * 86400L) <= currentTime) {
                state.lastShownTime = currentTime
            }

            val canShow = state.lastShownTime <= currentTime && currentTime <= state.lastShownTime + 86400L

            // Saved even when the card stays hidden, so a first-time or adjusted lastShownTime
            // persists; lastPhotoTime is never changed here.
            FeedCache.saveNewPhotosState(state)

            if (!canShow) {
                return NewPhotosResponse()
            }

            // DATE_TAKEN holds milliseconds while the state holds seconds, hence the
            // multiplication.
            val selection = MediaStore.Images.ImageColumns.DATE_TAKEN + " > " + (state.lastPhotoTime * 1000L)

            return context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, null, null)
                .use { cursor ->

                    if (cursor == null) {
                        return NewPhotosResponse()
                    } else if (cursor.count == 0) {
                        return NewPhotosResponse()
                    }

                    val totalCount = cursor.count

                    val photoUrls = context.contentResolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            PROJECTION, selection, null,
                            MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC LIMIT 2")?.use { photoUrlsCursor ->
                        return@use if (photoUrlsCursor.count == 0) mutableListOf<String>() else {
                            val bufferUrls = mutableListOf<String>()

                            val urlColumn = photoUrlsCursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                            while (photoUrlsCursor.moveToNext()) {
                                bufferUrls.add("file://" + photoUrlsCursor.getString(urlColumn))
                            }

                            bufferUrls
                        }
                    } ?: return NewPhotosResponse()

                    val hasPhotos = totalCount >= 2 && photoUrls.size >= 2
                    return NewPhotosResponse(hasPhotos, totalCount, photoUrls.toTypedArray())

                }

        }

    }

}
