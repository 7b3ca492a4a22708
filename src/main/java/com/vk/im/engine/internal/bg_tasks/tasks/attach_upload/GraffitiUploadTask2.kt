/*
 * Uploads a graffiti as a document. docs.getUploadServer with type graffiti gives the url, the
 * first local image is posted, and DocumentParser parses the result of docs.save. That result
 * replaces the id, owner and images on a copy of the attach.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import android.net.Uri
import com.vk.im.api.CacheableRequest
import com.vk.im.api.CachedRequest
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.parsers.DocumentParser
import com.vk.im.engine.internal.parsers.UploadFileParser
import com.vk.im.engine.internal.parsers.UploadUrlParser
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.upload.Document

/**
 * Uploads a graffiti drawn on the device as a document of type graffiti; the saved document's preview is the image.
 */
internal class GraffitiUploadTask2(env: EngineApi, graffiti: AttachGraffiti) : BaseUploadTask<AttachGraffiti, String, String, Document>(env, graffiti) {

    override fun canUpload(attach: Attach): Boolean = attach is AttachGraffiti

    override fun requestUploadServer(): String = env.apiConfig.execute(CachedRequest.Builder()
            .withPath("docs.getUploadServer")
            .withParam("type", "graffiti")
            .setCacheable(true)
            .withBaseUrl("5.83")
            .build(), UploadUrlParser)

    /**
     * Needs a local image: the !! throws when firstLocalImage is null.
     */
    override fun getLocalFile(): Uri = Uri.parse(attach.firstLocalImage!!.url)

    override fun needsConversion(): Boolean = false

    override fun convert(): Uri = getLocalFile()

    /**
     * The file name is fixed, whatever the local file is called.
     */
    override fun uploadFile(uploadServer: String, file: Uri): String = env.apiConfig.execute(CacheableRequest.Builder()
            .setUrl(uploadServer)
            .addParam("file", file, "graffiti.png")
            .setCacheable(true)
            .build(), this, UploadFileParser)

    /**
     * Unlike the document upload, no title is sent with docs.save.
     */
    override fun save(uploadedFile: String): Document = env.apiConfig.execute(CachedRequest.Builder()
            .withPath("docs.save")
            .withParam("file", uploadedFile)
            .setCacheable(true)
            .withBaseUrl("5.83")
            .build(), DocumentParser)

    override fun buildAttach(saveInfo: Document) = attach.copy().apply {
        id = saveInfo.id
        ownerId = saveInfo.ownerId
        // The image list becomes a new mutable copy of the saved document's preview, replacing the
        // local image.
        imageList = saveInfo.preview.toMutableList()
    }
}
