/*
 * Asks users.get for one user's crop_photo field and turns it into the photo plus a crop rectangle
 * expressed as fractions of the full photo. The crop box is given in percent of the photo, and the
 * rect box in percent of that crop box, so the two are composed into one rectangle.
 */
package com.vk.api.messages

import android.graphics.RectF
import com.vk.dto.photo.Photo
import org.json.JSONObject
import sova.api.ApiRequest2

class CropPhotoRequest(userId: Int) : ApiRequest2<Any>("users.get") {
    class CropResult(val photo: Photo, val rect: RectF)

    init {
        addParam("user_ids", userId)
        addParam("fields", "crop_photo")
        addParam("photo_sizes", 1)
    }

    override fun parseResponse(obj: JSONObject): Any? {
        // Only the first user in the response array is read.
        val cropPhoto =
            obj.optJSONArray("response").optJSONObject(0).optJSONObject("crop_photo")
        val photo = Photo(cropPhoto.optJSONObject("photo"))
        val rectJson = cropPhoto.getJSONObject("rect")
        val cropJson = cropPhoto.getJSONObject("crop")
        val x1 = cropJson.getDouble("x")
        val x2 = cropJson.getDouble("x2")
        val y1 = cropJson.getDouble("y")
        val y2 = cropJson.getDouble("y2")
        val left = rectJson.getDouble("x")
        val right = rectJson.getDouble("x2")
        val top = rectJson.getDouble("y")
        val bottom = rectJson.getDouble("y2")
        // Worked example: crop x=10, x2=60 gives w=0.5; rect x=20 gives tl=0.1+0.5*0.2=0.2; rect
        // x2=80 gives tr=0.2+0.5*0.6=0.5.
        val w = (x2 - x1) / 100
        val h = (y2 - y1) / 100
        val tl = x1 / 100 + w * (left / 100)
        val tt = y1 / 100 + h * (top / 100)
        val tr = tl + w * ((right - left) / 100)
        val tb = tt + h * ((bottom - top) / 100)
        val rect = RectF(tl.toFloat(), tt.toFloat(), tr.toFloat(), tb.toFloat())
        return CropResult(photo, rect)
    }
}
