/*
 * Extends the document upload with the local file uri and the recording's duration, both written
 * after the parent's fields in writeToParcel and read back in the same order by the Parcel
 * constructor. getResult builds the attachment from the saved document's url, owner, id and access
 * key plus these two values, and returns null while no document has been saved.
 */
package sova.x.upload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import sova.x.attachments.AudioMessageAttachment;

/** A recorded voice message: uploaded as a document of type audio_message; the result is its AudioMessageAttachment. */
public class AudioMessageUploadTask extends DocumentUploadTask {

	private final String fileUri;
	private final int duration;

	public AudioMessageUploadTask(Context context, String fileUri, int duration, int ownerId) {
		super(context, fileUri, ownerId, "audio_message");
		this.fileUri = fileUri;
		this.duration = duration;
	}

	private AudioMessageUploadTask(Parcel in) {
		super(in);
		fileUri = in.readString();
		duration = in.readInt();
	}

	@Override
	public Parcelable getResult() {
		if (document == null) return null;
		return new AudioMessageAttachment(document.url, null, 0, null, fileUri, null, duration, document.ownerId, document.id,
				document.accessKey);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// These writes must stay in the same order as the reads in the Parcel constructor.
		dest.writeString(fileUri);
		dest.writeInt(duration);
	}

	public static final Creator<AudioMessageUploadTask> CREATOR = new Creator<AudioMessageUploadTask>() {
		@Override
		public AudioMessageUploadTask createFromParcel(Parcel source) {
			return new AudioMessageUploadTask(source);
		}

		@Override
		public AudioMessageUploadTask[] newArray(int size) {
			return new AudioMessageUploadTask[size];
		}
	};
}
