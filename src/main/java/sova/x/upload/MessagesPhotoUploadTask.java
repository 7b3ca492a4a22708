/*
 * Uploads a photo for a message through the PhotoUploadTask steps. The base class gets an upload
 * url from the method named here and sends the file there. savePhoto then passes that answer's
 * server, photo and hash to photos.saveMessagesPhoto and keeps the photo that comes back. The
 * upload id is written after the base fields and read back in the same order.
 */
package sova.x.upload;

import android.content.Context;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import com.vk.dto.photo.Photo;
import sova.x.attachments.PhotoAttachment;

/**
 * A photo for a message: photos.getMessagesUploadServer, then photos.saveMessagesPhoto. It keeps
 * the upload id it is given (the pending attachment's), so the attachment finds its result.
 */
public class MessagesPhotoUploadTask extends PhotoUploadTask<PhotoAttachment> {

	private PhotoAttachment result;

	public MessagesPhotoUploadTask(Context context, String path, int uploadId) {
		super(context, path);
		setUploadId(uploadId);
	}

	private MessagesPhotoUploadTask(Parcel in) {
		super(in);
		setUploadId(in.readInt());
	}

	@Override
	protected String getUploadServerMethod() {
		return "photos.getMessagesUploadServer";
	}

	@Override
	protected void savePhoto() throws UploadException {
		ApiRequest2<PhotoAttachment> r = new ApiRequest2<PhotoAttachment>("photos.saveMessagesPhoto") {
			@Override
			public Object parseResponse(JSONObject json) throws Exception {
				JSONArray photos = json.getJSONArray("response");
				// Only the first item of the response array is used; an empty array makes
				// getJSONObject throw here.
				return new PhotoAttachment(new Photo(photos.getJSONObject(0)));
			}
		};
		r.param("server", uploadResult.optString("server")).param("photo", uploadResult.optString("photo"))
				.param("hash", uploadResult.optString("hash"));
		// result stays null until this call succeeds, so getResult returns null before onComplete
		// has run.
		result = (PhotoAttachment) execRequest(r, "save photo");
	}

	@Override
	public PhotoAttachment getResult() {
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(getUploadId());
	}

	public static final Creator<MessagesPhotoUploadTask> CREATOR = new Creator<MessagesPhotoUploadTask>() {
		@Override
		public MessagesPhotoUploadTask createFromParcel(Parcel source) {
			return new MessagesPhotoUploadTask(source);
		}

		@Override
		public MessagesPhotoUploadTask[] newArray(int size) {
			return new MessagesPhotoUploadTask[size];
		}
	};
}
