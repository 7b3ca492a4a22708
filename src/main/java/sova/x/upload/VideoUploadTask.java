/*
 * The steps pass state through fields. prepare keeps the video.save answer in saved, whose upload
 * url and ids are used later. process sets uploadFile to either the original uri or a converted
 * copy in the cache directory. onComplete builds the VideoFile from saved and deletes the
 * converted copy, telling the two apart by comparing uploadFile with fileUri. The parcel holds
 * settings as 0 or 1 and target as its ordinal, so both constructors must keep the same field
 * order.
 */
package sova.x.upload;

import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;

import java.io.File;

import sova.api.APIException;
import sova.api.VideoFile;
import sova.api.video.VideoSave;
import sova.media.ConversionProgressListener;
import sova.media.MediaConverter;
import sova.media.MediaConverterException;
import sova.x.media.video.VideoEncoderSettings;
import sova.x.media.video.VideoMediaConverter;

/**
 * Uploads a video from this device: prepare makes the video with video.save (which gives the
 * upload url), process re-encodes the file with the given settings while the "compressVideos"
 * setting is on (the original is sent when it cannot be), upload sends it as "video_file". The
 * result is the new VideoFile.
 */
public class VideoUploadTask extends UploadTask<VideoFile> {

	private final String fileUri;
	private final String name;
	private final String description;
	private final VideoEncoderSettings settings;
	private final VideoSave.Target target;
	private final int ownerId;
	private final boolean notify;
	private String uploadFile;
	private VideoSave.Result saved;
	private VideoFile result;

	public VideoUploadTask(String fileUri, String name, String description, VideoEncoderSettings settings,
			VideoSave.Target target, int ownerId, boolean notify) {
		this.fileUri = fileUri;
		this.name = name;
		this.description = description;
		this.settings = settings;
		this.target = target;
		this.ownerId = ownerId;
		this.notify = notify;
	}

	private VideoUploadTask(Parcel in) {
		super(in);
		fileUri = in.readString();
		name = in.readString();
		description = in.readString();
		// Only two settings round-trip: MESSAGES is written as 1 and anything else as 0, which
		// reads back as DEFAULT.
		settings = in.readInt() == 0 ? VideoEncoderSettings.DEFAULT : VideoEncoderSettings.MESSAGES;
		// The target is restored by its ordinal, so reordering the enum's constants changes what a
		// parceled task reads back.
		target = VideoSave.Target.values()[in.readInt()];
		ownerId = in.readInt();
		notify = in.readInt() != 0;
		setUploadId(in.readInt());
	}

	@Override
	public void prepare() throws UploadException {
		VideoSave r = new VideoSave(name, description, target, ownerId);
		request = r;
		try {
			saved = r.execSync();
		} catch (APIException e) {
			throw new UploadException("can't save video", e);
		} finally {
			request = null;
		}
	}

	@Override
	public void process() throws UploadException {
		// Starts as the original, so every early return below sends the file as it was picked.
		uploadFile = fileUri;
		// The preference defaults to true: videos are converted unless it was set to false.
		if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("compressVideos", true)) {
			return;
		}
		MediaConverter converter = new VideoMediaConverter(getContext(), settings);
		Uri src = Uri.parse(fileUri);
		// Only sources the converter can resolve to a file path are converted; any other source is
		// sent unconverted.
		if (!converter.hasFilePath(src)) {
			return;
		}
		try {
			uploadFile = converter.convert(src, getContext().getCacheDir(), new ConversionProgressListener() {
				@Override
				public void onProgress(int progress, int max) {
					reportProgress(progress, max, false);
				}
			}).toString();
		} catch (MediaConverterException e) {
			// the original file is sent
		} catch (Exception e) {
			// A MediaConverterException above leaves uploadFile at the original uri; any other
			// failure stops the task.
			throw new UploadException("can't convert video", e);
		}
	}

	@Override
	public void upload() throws UploadException {
		// The upload server's answer is not read; the video's ids come from the video.save result
		// kept by prepare.
		uploadFile(saved.uploadUrl, "video_file", uploadFile);
	}

	@Override
	public void onComplete() throws UploadException {
		result = new VideoFile();
		// Both id and videoId take the id that video.save returned.
		result.id = saved.videoId;
		result.videoId = saved.videoId;
		result.ownerId = saved.ownerId;
		result.title = saved.title;
		result.description = saved.description;
		result.accessKey = saved.accessKey;
		// localFile keeps the original uri even when a converted copy was the one sent.
		result.localFile = fileUri;
		result.uploadId = getUploadId();
		// Deletes only a converted copy. uploadFile is parsed as a uri and the file at its path
		// part is removed.
		if (!uploadFile.equals(fileUri)) {
			new File(Uri.parse(uploadFile).getPath()).delete();
		}
	}

	@Override
	public VideoFile getResult() {
		return result;
	}

	@Override
	protected boolean shouldNotify() {
		return notify;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(fileUri);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(settings == VideoEncoderSettings.MESSAGES ? 1 : 0);
		dest.writeInt(target.ordinal());
		dest.writeInt(ownerId);
		dest.writeInt(notify ? 1 : 0);
		dest.writeInt(getUploadId());
	}

	public static final Creator<VideoUploadTask> CREATOR = new Creator<VideoUploadTask>() {
		@Override
		public VideoUploadTask createFromParcel(Parcel source) {
			return new VideoUploadTask(source);
		}

		@Override
		public VideoUploadTask[] newArray(int size) {
			return new VideoUploadTask[size];
		}
	};
}
