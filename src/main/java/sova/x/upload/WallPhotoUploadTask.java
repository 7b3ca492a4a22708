/*
 * Uploads a photo for a wall post. The upload url comes from WallUploadServerRequest for ownerId,
 * not from the base class's request by method name. savePhoto sends the upload answer and the
 * owner to photos.saveWallPhoto and keeps the first photo returned. ownerId and the upload id are
 * parceled after the base fields, in the order the parcel constructor reads them.
 */
package sova.x.upload;

import android.content.Context;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import com.vk.dto.photo.Photo;
import sova.x.api.photos.WallUploadServerRequest;
import sova.x.attachments.PhotoAttachment;

/** A photo for a post on ownerId's wall: photos.getWallUploadServer, then photos.saveWallPhoto. */
public class WallPhotoUploadTask extends PhotoUploadTask<PhotoAttachment> {

	private final int ownerId;
	private PhotoAttachment result;

	public WallPhotoUploadTask(Context context, String path, int ownerId) {
		super(context, path);
		this.ownerId = ownerId;
	}

	private WallPhotoUploadTask(Parcel in) {
		super(in);
		ownerId = in.readInt();
		setUploadId(in.readInt());
	}

	@Override
	protected void requestUploadServer() throws UploadException {
		uploadServer = (String) execRequest(new WallUploadServerRequest(ownerId), "get upload server");
		// A null url becomes an UploadException here, so upload never runs against a null server.
		if (uploadServer == null) throw new UploadException("can't get upload server");
	}

	@Override
	protected String getUploadServerMethod() {
		// Fills the base class's abstract method; the requestUploadServer override above does not
		// call it.
		return "photos.getWallUploadServer";
	}

	@Override
	protected void savePhoto() throws UploadException {
		ApiRequest2<PhotoAttachment> r = new ApiRequest2<PhotoAttachment>("photos.saveWallPhoto") {
			@Override
			public Object parseResponse(JSONObject json) throws Exception {
				JSONArray photos = json.getJSONArray("response");
				return new PhotoAttachment(new Photo(photos.getJSONObject(0)));
			}
		};
		// Negative owner ids refer to communities
		if (ownerId < 0) r.param("group_id", -ownerId);
		else r.param("user_id", ownerId);
		// The owner goes out first: ownerId -5 sends group_id=5, ownerId 7 sends user_id=7.
		// optString gives "" for a missing server or hash, while a missing photo was already
		// refused in parseUploadResponse.
		r.param("server", uploadResult.optString("server")).param("photo", uploadResult.optString("photo"))
				.param("hash", uploadResult.optString("hash"));
		result = (PhotoAttachment) execRequest(r, "save photo");
	}

	@Override
	public PhotoAttachment getResult() {
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(ownerId);
		dest.writeInt(getUploadId());
	}

	public static final Creator<WallPhotoUploadTask> CREATOR = new Creator<WallPhotoUploadTask>() {
		@Override
		public WallPhotoUploadTask createFromParcel(Parcel source) {
			return new WallPhotoUploadTask(source);
		}

		@Override
		public WallPhotoUploadTask[] newArray(int size) {
			return new WallPhotoUploadTask[size];
		}
	};
}
