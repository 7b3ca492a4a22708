/*
 * Contract for an uploader that accepts certain attaches and starts uploading them, returning a
 * handle to the running work, plus shared progress fractions.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.internal.OnChangeListener
import com.vk.im.engine.models.attaches.Attach
import java.io.IOException

interface AttachUploader {

    fun canUpload(attach: Attach): Boolean

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    fun startUpload(attach: Attach, listener: OnChangeListener): UploadHandle

    companion object UploadConstants {
        /**
         * INITIAL_STEP + UPLOAD_WEIGHT + SMALL_STEP + FINAL_STEP = 0.1 + 0.8 + 0.05 + 0.05 = 1.0,
         * which equals MAX_PROGRESS.
         */
        const val START_PROGRESS = 0f   // 0 %
        const val INITIAL_STEP = .1f    // 10 %
        const val SMALL_STEP = .05f     // 5 %
        const val UPLOAD_WEIGHT = .8f   // 80 %
        const val FINAL_STEP = .05f     // 5 %
        const val MAX_PROGRESS = 1f     // 100 %
        const val INTERVAL_MS = 1000
    }
}
