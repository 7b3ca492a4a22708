/*
 * Uploads an image attach. It takes the first local image's URL and converts it first when the
 * engine's UriConverter supports that URI. It then requests a messages upload server, posts the
 * file as a multipart photo named image.jpg, and saves it through photos.saveMessagesPhoto. The
 * upload response's server, photo and hash feed the save call. The saved photo's values are then
 * set on a copy of the attach. Conversion and upload progress both reach the base task because
 * this is passed as the listener.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import android.net.Uri
import com.vk.im.api.CacheableRequest
import com.vk.im.api.CachedRequest
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.parsers.AlbumUploadParser
import com.vk.im.engine.internal.parsers.PhotoResponseParser
import com.vk.im.engine.internal.parsers.PhotoUploadParser
import com.vk.im.engine.models.UriConverter
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.upload.PhotoAttach
import com.vk.im.engine.models.attaches.upload.PhotoUploadResult
import com.vk.im.engine.models.attaches.upload.PhotosUploadServer

internal class PhotoUploadTask2(env: EngineApi,
                                image: AttachImage)
    : BaseUploadTask<AttachImage, PhotosUploadServer, PhotoUploadResult, PhotoAttach>(env, image) {

    /**
     * Throws during construction if the image has no local image, so such an attach fails before
     * any progress is reported.
     */
    private var localUri = Uri.parse(attach.firstLocalImage!!.url)
    private val convertStrategy: UriConverter = env.uriConverter

    override fun canUpload(attach: Attach) = attach is AttachImage

    override fun requestUploadServer(): PhotosUploadServer {
        val getServerRequest = CachedRequest.Builder()
                .withPath("photos.getMessagesUploadServer")
                .setCacheable(true)
                .withBaseUrl("5.83")
                .build()


        return env.apiConfig.execute(getServerRequest, AlbumUploadParser)
    }

    override fun getLocalFile() = localUri

    override fun needsConversion() = convertStrategy.supports(localUri)

    /**
     * The converted file is written under env.cacheDir and handed back to the base task; localUri
     * keeps pointing at the original.
     */
    override fun convert(): Uri = convertStrategy.convert(localUri, env.cacheDir, this)

    /**
     * Uploads the file the base task passes in, which is the converted one when conversion
     * succeeded.
     */
    override fun uploadFile(uploadServer: PhotosUploadServer, file: Uri)
            = env.apiConfig.execute(CacheableRequest.Builder()
            .setUrl(uploadServer.uploadUrl)
            .addParam("photo", file, "image.jpg")
            .setCacheable(true)
            .setRetries(env.imConfig.maxRetryCount)
            .build(), this, PhotoUploadParser)

    override fun save(uploadedFile: PhotoUploadResult): PhotoAttach {
        val saveRequest = CachedRequest.Builder()
                .withPath("photos.saveMessagesPhoto")
                .withParam("server", uploadedFile.server)
                .withParam("photo", uploadedFile.photo)
                .withParam("hash", uploadedFile.hash)
                .setCacheable(true)
                .withBaseUrl("5.83")
                .build()

        return env.apiConfig.execute(saveRequest, PhotoResponseParser)
    }

    override fun buildAttach(saveInfo: PhotoAttach)
            = attach.copy().apply {
        // The server's id, owner, album and image sizes replace the local values.
        id = saveInfo.id
        ownerId = saveInfo.owner_id
        albumId = saveInfo.albumId
        imageList = saveInfo.images.list
    }
}
