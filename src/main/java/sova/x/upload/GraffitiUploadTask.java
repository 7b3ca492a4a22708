package sova.x.upload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import sova.x.attachments.GraffitiAttachment;

/** A drawn graffiti for a message: uploaded as a document of type graffiti; the result is its GraffitiAttachment. */
public class GraffitiUploadTask extends DocumentUploadTask {

	public GraffitiUploadTask(Context context, String fileUri, int ownerId) {
		super(context, fileUri, ownerId, "graffiti");
	}

	private GraffitiUploadTask(Parcel in) {
		super(in);
	}

	@Override
	public Parcelable getResult() {
		return document == null ? null : new GraffitiAttachment(document);
	}

	public static final Creator<GraffitiUploadTask> CREATOR = new Creator<GraffitiUploadTask>() {
		@Override
		public GraffitiUploadTask createFromParcel(Parcel source) {
			return new GraffitiUploadTask(source);
		}

		@Override
		public GraffitiUploadTask[] newArray(int size) {
			return new GraffitiUploadTask[size];
		}
	};
}
