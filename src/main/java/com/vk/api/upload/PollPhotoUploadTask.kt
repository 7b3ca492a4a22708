/*
 * Uploads a poll photo through the PhotoUploadTask steps: requestUploadServer obtains the upload
 * URL, parseUploadResponse reads photo and hash from the upload reply, and savePhoto exchanges
 * those for the PhotoPoll returned by getResult. Each step runs its API request synchronously,
 * keeping it in currentRequest while it runs and clearing it afterwards. The onError callbacks
 * store the failure in uploadError, which becomes the cause of the UploadException thrown when a
 * step fails. Only ownerId is added to the parceled state.
 */
package com.vk.api.upload

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.vk.api.poll.GetPhotoUploadServer
import com.vk.api.poll.SavePhoto
import com.vk.poll.entities.PhotoPoll
import org.json.JSONObject
import sova.api.APIException
import sova.api.ApiRequest2
import sova.api.ResultListener
import sova.x.upload.PhotoUploadTask
import sova.x.upload.UploadException
import sova.app.utils.L

class PollPhotoUploadTask : PhotoUploadTask<Parcelable>, Parcelable {
    private var photo = ""
    private var hash = ""
    private var poll: PhotoPoll? = null
    private var uploadError: APIException? = null
    private var ownerId = 0

    constructor(context: Context, path: String, ownerId: Int) : super(context, path) {
        this.ownerId = ownerId
    }

    /**
     * Reads ownerId after the base state, matching writeToParcel; photo, hash and poll are not
     * parceled, so a restored task has them empty or null.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        ownerId = parcel.readInt()
    }

    @Throws(UploadException::class)
    override fun requestUploadServer() {
        // execSyncWithCallback runs synchronously, so these callbacks have fired by the time its
        // result is checked below; onResult stores the URL in the base class's uploadServer.
        currentRequest = GetPhotoUploadServer(ownerId).setCallback(object : ResultListener<String?> {
            override fun onResult(uploadServer: String?) {
                this@PollPhotoUploadTask.uploadServer = uploadServer
            }

            override fun onError(error: ApiRequest2.ApiError) {
                L.e("vk", "Error getting upload server $error")
                uploadError = APIException(error)
            }
        })
        // A false return means the request failed; currentRequest is cleared on both paths.
        if (!currentRequest!!.execSyncWithCallback()) {
            currentRequest = null
            throw UploadException("can't get upload server", uploadError)
        }
        currentRequest = null
    }

    override fun getUploadServerMethod(): String {
        return "polls.getPhotoUploadServer"
    }

    @Throws(UploadException::class)
    override fun parseUploadResponse(response: String) {
        try {
            val root = JSONObject(response)
            // The upload reply must hold string fields "photo" and "hash"; any parse failure
            // becomes an UploadException.
            photo = root.getString("photo")
            hash = root.getString("hash")
        } catch (e: Exception) {
            throw UploadException("can't parse upload response", e)
        }
    }

    override fun getUploadFieldName(): String {
        return "photo"
    }

    @Throws(UploadException::class)
    override fun savePhoto() {
        // Needs the photo and hash set by parseUploadResponse; the callback's photo parameter
        // shadows the field.
        currentRequest = SavePhoto(photo, hash).setCallback(object : ResultListener<PhotoPoll?> {
            override fun onResult(photo: PhotoPoll?) {
                poll = photo
            }

            override fun onError(error: ApiRequest2.ApiError) {
                L.e("vk", "Error save photo: $error")
                uploadError = APIException(error)
            }
        })
        if (!currentRequest!!.execSyncWithCallback()) {
            currentRequest = null
            throw UploadException("can't save photo", uploadError)
        }
        currentRequest = null
        // A successful call that delivered no PhotoPoll still fails the upload.
        if (poll == null) throw UploadException("didn't get photo object", uploadError)
    }

    override fun getResult(): Parcelable? {
        return poll
    }

    /**
     * ownerId goes after the base state; the private constructor must read in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(ownerId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PollPhotoUploadTask> {
            override fun createFromParcel(source: Parcel): PollPhotoUploadTask {
                return PollPhotoUploadTask(source)
            }

            override fun newArray(size: Int): Array<PollPhotoUploadTask?> {
                return arrayOfNulls(size)
            }
        }
    }
}
