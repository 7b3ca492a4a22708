/*
 * Runs one attach upload as a fixed sequence of stages: optional conversion, upload-server
 * request, file upload, save and attach rebuild, each supplied by a subclass. Progress reaches the
 * listener as one running count out of UploadConstants.INTERVAL_MS. Each stage has a weight:
 * advanceStage banks the weight of the stage just finished, and onProgress adds the fraction done
 * within the current stage. Subclasses pass the task itself as progress listener to requests and
 * converters, so their byte counts land in the current stage.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import android.net.Uri
import com.vk.im.api.ProgressListener
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.OnChangeListener
import com.vk.im.engine.internal.bg_tasks.tasks.attach_upload.AttachUploader.UploadConstants
import com.vk.im.engine.models.attaches.Attach
import java.util.concurrent.FutureTask

abstract class BaseUploadTask<T: Attach, UploadServer, UploadedFile, SaveInfo>(
        protected val env: EngineApi,
        protected val attach: T
) : ProgressListener, AttachUploader, OnChangeListener {
    /**
     * Set at the start of startUpload; reports made before that go nowhere.
     */
    private var listener: OnChangeListener? = null
    /**
     * Weight of the stage now running.
     */
    private var progress = 0f
    /**
     * Sum of the finished stages, already scaled by INTERVAL_MS.
     */
    private var completedProgress = 0

    final override fun startUpload(attach: Attach, listener: OnChangeListener): UploadHandle {
        this.listener = listener
        advanceStage(UploadConstants.START_PROGRESS)

        var file = getLocalFile()
        var uploadProgressStep = UploadConstants.UPLOAD_WEIGHT

        if (needsConversion()) {
            try {
                advanceStage(UploadConstants.INITIAL_STEP)
                file = convert()
            } catch (e: InterruptedException) {
                // Interruption is rethrown so cancelling stops the upload; any other conversion
                // failure leaves file as the unconverted local file.
                throw e
            } catch (e: Exception) { }
        } else {
            // Without conversion that stage's weight moves into the upload stage, so the stages
            // still add up to the same total.
            uploadProgressStep += UploadConstants.INITIAL_STEP
        }

        advanceStage(UploadConstants.SMALL_STEP)
        val uploadServer = requestUploadServer()

        advanceStage(uploadProgressStep)
        val uploadedFile = uploadFile(uploadServer, file)

        advanceStage(UploadConstants.FINAL_STEP)
        val saveInfo = save(uploadedFile)

        advanceStage(UploadConstants.MAX_PROGRESS)
        val uploadedAttach = buildAttach(saveInfo)
        // The future has already run, so the handle reports the upload as finished.
        val stubFuture = FutureTask(NoOpCallable)
        stubFuture.run()
        return UploadHandle(uploadedAttach, stubFuture)
    }

    /**
     * With INTERVAL_MS 100 and a finished stage of weight 0.2, completedProgress grows by 20, and
     * the listener gets that at once as done 0.
     */
    private fun advanceStage(newProgress: Float) {
        completedProgress += (progress * UploadConstants.INTERVAL_MS).toInt()
        onProgress(0, UploadConstants.INTERVAL_MS)
        progress = newProgress
    }

    final override fun onProgress(done: Int, total: Int) {
        // With done 50 of 200, stage weight 0.4 and INTERVAL_MS 100, this adds 10 to the banked
        // count.
        val currentPercent = (done.toFloat() / total) * progress * UploadConstants.INTERVAL_MS
        listener?.onProgress((completedProgress + currentPercent).toInt(), UploadConstants.INTERVAL_MS)
    }

    abstract fun uploadFile(uploadServer: UploadServer, file: Uri): UploadedFile

    abstract fun requestUploadServer(): UploadServer

    abstract fun convert(): Uri

    abstract fun save(uploadedFile: UploadedFile): SaveInfo

    abstract fun buildAttach(saveInfo: SaveInfo): Attach

    abstract fun needsConversion(): Boolean

    abstract fun getLocalFile(): Uri
}
