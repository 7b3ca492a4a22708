/*
 * Uploads a story attach as a photo or a video, depending on whether it has photo params.
 * requestUploadServer() asks the API for an upload URL. Videos, for which needsConversion() is
 * true, get their file from convert(); the other stories read from getLocalFile(). uploadFile()
 * posts the file to that URL and parses a StoryUploadResult, which save() passes on unchanged.
 * buildAttach() then writes the story's id, owner, link and access key into the attach.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import android.net.Uri
import com.vk.im.api.CacheableRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.parsers.StoryParser
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.upload.StoryUploadResult
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class StoryUploader(env: EngineApi, story: AttachStory) : BaseUploadTask<AttachStory, String, StoryUploadResult, StoryUploadResult>(env, story) {

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun requestUploadServer(): String {
        // Optional params are added only when set: mask id if non-empty, section id if non-zero,
        // location if non-null. add_to_news is always sent, as 1 or 0.
        val uploadParams = attach.uploadParams
        val request = CachedRequest.Builder()
                .withPath(if (attach.hasPhotoParams()) "stories.getPhotoUploadServer" else "stories.getVideoUploadServer")
                .withBaseUrl("5.83")
                .setCacheable(true)
                .apply {
                    if (uploadParams.maskId.isNotEmpty()) {
                        withParam("mask_id", uploadParams.maskId)
                    }
                    if (uploadParams.sectionId != 0) {
                        withObjectParam("section_id", uploadParams.sectionId)
                    }
                    uploadParams.location?.let {
                        withParam("latitude", it.latitude.toString())
                        withParam("longitude", it.longitude.toString())
                    }
                    if (uploadParams.cameraType.isNotEmpty()) {
                        // Locale.ENGLISH keeps the lowercasing independent of the device locale.
                        withParam("camera_type", uploadParams.cameraType.lowercase(Locale.ENGLISH))
                    }
                    withObjectParam("add_to_news", if (uploadParams.addToNews) 1 else 0)
                }
                .build()
        // UploadUrlParser takes the upload address from response.upload_url.
        return env.apiConfig.execute(request, UploadUrlParser)
    }

    override fun needsConversion(): Boolean {
        return !attach.hasPhotoParams()
    }

    override fun canUpload(attach: Attach): Boolean {
        return attach is AttachStory
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun uploadFile(uploadUrl: String, uri: Uri): StoryUploadResult {
        // The multipart field and file name follow the same photo/video split as the server
        // request: "photo" with "image.jpg", or "video_file" with "video.mp4".
        val request = CacheableRequest.Builder()
                .setUrl(uploadUrl)
                .apply {
                    if (attach.hasPhotoParams()) {
                        addParam("photo", uri, "image.jpg")
                    } else {
                        addParam("video_file", uri, "video.mp4")
                    }
                }
                .setCacheable(true)
                .addParam("access_token", env.accessToken)
                .build()
        return env.apiConfig.execute(request, this, StoryParser)
    }

    override fun getLocalFile(): Uri {
        return Uri.fromFile(attach.file)
    }

    @Throws(InterruptedException::class)
    override fun convert(): Uri {
        // Runs only for stories without photo params, and the !! requires them to carry
        // videoParams.
        return env.imConfig.mediaPolicy.getVideoUri(attach.videoParams!!)
    }

    override fun save(result: StoryUploadResult): StoryUploadResult {
        return result
    }

    /**
     * The attach is mutated in place and returned. id and ownerId are assigned before link is
     * built, so the link uses the new values: ownerId 5 and id 7 give ".../story5_7".
     */
    override fun buildAttach(result: StoryUploadResult): AttachStory {
        val storyResult = result
        return attach.apply {
            id = storyResult.id
            ownerId = storyResult.ownerId
            link = "https://vk.com/story${ownerId}_$id"
            accessKey = storyResult.accessKey
        }
    }

    private object UploadUrlParser : ResponseParser<String> {

        override fun parse(result: String): String {
            val response = JSONObject(result).getJSONObject("response")
            return response.getString("upload_url")
        }
    }
}
