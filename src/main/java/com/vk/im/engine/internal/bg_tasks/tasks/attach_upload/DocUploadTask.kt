/*
 * Uploads a message's document in three steps: it asks docs.getUploadServer for a url, posts the
 * local file there, and passes the returned file string to docs.save. No conversion step runs, so
 * the file sent is the one getLocalFile picks. The saved document's fields are written onto a copy
 * of the task's attach, so the original attach keeps its values.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import android.net.Uri
import com.vk.im.api.CacheableRequest
import com.vk.im.api.CachedRequest
import com.vk.im.engine.EngineApi
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import org.json.JSONException
import org.json.JSONObject
import com.vk.im.engine.internal.parsers.UploadFileParser
import com.vk.im.engine.internal.parsers.UploadUrlParser
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.upload.Document

/**
 * Uploads a document of a message (docs.getUploadServer, the file, docs.save), as the voice message task does.
 */
internal class DocUploadTask(env: EngineApi, doc: AttachDoc) : BaseUploadTask<AttachDoc, String, String, Document>(env, doc) {

    override fun canUpload(attach: Attach): Boolean = attach is AttachDoc

    override fun requestUploadServer(): String = env.apiConfig.execute(CachedRequest.Builder()
            .withPath("docs.getUploadServer")
            .setCacheable(true)
            .withBaseUrl("5.83")
            .build(), UploadUrlParser)

    /**
     * localFileUri wins when it is not empty; otherwise the plain localFile path is parsed.
     */
    override fun getLocalFile(): Uri = Uri.parse(if (attach.localFileUri.isNotEmpty()) attach.localFileUri else attach.localFile)

    override fun needsConversion(): Boolean = false

    override fun convert(): Uri = getLocalFile()

    /**
     * The part is named after the attach title, or "file" when the title is empty.
     */
    override fun uploadFile(uploadServer: String, file: Uri): String = env.apiConfig.execute(CacheableRequest.Builder()
            .setUrl(uploadServer)
            .addParam("file", file, attach.title.ifEmpty { "file" })
            .setCacheable(true)
            .build(), this, UploadFileParser)

    override fun save(uploadedFile: String): Document = env.apiConfig.execute(CachedRequest.Builder()
            .withPath("docs.save")
            .withParam("file", uploadedFile)
            .withParam("title", attach.title)
            .setCacheable(true)
            .withBaseUrl("5.83")
            .build(), SavedDocParser)

    /** docs.save's document (DocumentParser reads a graffiti's, which needs its preview). */
    private object SavedDocParser : ResponseParser<Document> {
        // Only the first element of the response array is read; a missing title or ext becomes an
        // empty string, and a missing size or date becomes 0.
        override fun parse(body: String): Document = try {
            val doc = JSONObject(body).getJSONArray("response").getJSONObject(0)
            // The date comes in seconds and is multiplied by 1000 here; buildAttach divides
            // accessDate by 1000, so 1500000000 becomes 1500000000000 and then 1500000000 again.
            Document(doc.getInt("id"), doc.getInt("owner_id"), doc.optString("title"), doc.optLong("date") * 1000,
                    doc.optInt("size"), doc.optString("ext"))
        } catch (e: JSONException) {
            throw VKApiIllegalResponseException(e)
        }
    }

    override fun buildAttach(saveInfo: Document) = attach.copy().apply {
        id = saveInfo.id
        ownerId = saveInfo.ownerId
        title = saveInfo.title
        size = saveInfo.size.toLong()
        extension = saveInfo.ext
        date = (saveInfo.accessDate / 1000).toInt()
    }
}
