/*
 * Uploads a message's video attachment to a given URL in 2 MiB chunks and can resume after a
 * restart. execute first loads or creates a ResumableAttachUploadInfo record for the attach. An
 * unprepared record is filled by converting the attach's local file through FileConverter and
 * reading its name, type and size, and is then saved. The chunk loop sends the byte ranges from
 * bytesUploaded on and saves the record after each chunk; at the end it marks the attach DONE,
 * removes the record, deletes a converted temp file and dispatches events. onReject cleans up the
 * same record and file and marks the attach REJECTED.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.videoupload;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.vk.im.api.ApiCall;
import com.vk.im.api.ApiExecutor;
import com.vk.im.api.ProgressListener;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.event.AttachChangedEvent;
import com.vk.im.engine.event.AttachRemovedEvent;
import com.vk.im.engine.event.MsgSyncStateEvent;
import com.vk.im.engine.event.ProgressEvent;
import com.vk.im.engine.exceptions.ImEngineException;
import com.vk.im.engine.internal.IdValidator;
import com.vk.im.engine.internal.bg_tasks.BgTask;
import com.vk.im.engine.internal.media.MediaInfoReader;
import com.vk.im.engine.internal.storage.EngineStorage;
import com.vk.im.engine.models.UriConverter;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.attaches.AttachVideo;
import com.vk.im.engine.models.upload.ResumableAttachUploadInfo;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class MsgVideoUploadTask extends BgTask {

    private static final Logger LOG = LogManager.getLogger(MsgVideoUploadTask.class);

    private static final Object TAG = MsgVideoUploadTask.class.getSimpleName();

    // Conversion takes the first 15% of the progress (0..150 of 1000)
    private static final int CONVERT_PB_START_PROGRESS = 0;
    private static final int CONVERT_PB_END_PROGRESS = 150;
    private static final int CONVERT_PB_TOTAL_PROGRESS = 1000;

    // Upload takes the remaining 85% of the progress (850 of 1000)
    private static final int UPLOAD_PB_START_PROGRESS = CONVERT_PB_END_PROGRESS;
    private static final int UPLOAD_PB_PROGRESS = 850;
    private static final int UPLOAD_PB_TOTAL_PROGRESS = CONVERT_PB_TOTAL_PROGRESS;

    // Size of one uploaded chunk, 2 MiB
    private static final int VIDEO_CHUNK_SIZE = 2097152;

    /**
     * dialogId and msgLocalId only feed the task type, toString and MsgSyncStateEvent.
     * attachLocalId keys the attach, its upload record and every ProgressEvent.
     */
    private volatile Integer dialogId;
    private volatile Integer msgLocalId;
    private volatile int attachLocalId;
    /**
     * Server address that every chunk is sent to; the builder rejects null or empty values.
     */
    private volatile String uploadUrl;

    private MsgVideoUploadTask() {}

    public final Integer getDialogId() {
        return dialogId;
    }

    public final Integer getMsgLocalId() {
        return msgLocalId;
    }

    public final int getAttachLocalId() {
        return attachLocalId;
    }

    public final String getUploadUrl() {
        return uploadUrl;
    }

    @Override
    public final long getDelay(EngineApi api) {
        return api.getLastSyncTime();
    }

    @Override
    public final String getTaskType() {
        // Keyed by the message, so all video uploads of one message share a type.
        return "im-video-lazy-upload-" + msgLocalId.intValue();
    }

    @Override
    public final void onReject(@NonNull EngineApi api, @NonNull Throwable error) {
        Integer msgLocalId = this.msgLocalId;
        int attachLocalId = this.attachLocalId;
        AttachSyncState uploadState = AttachSyncState.REJECTED;

        // This class saves a record only once preparation has finished, so when no record is found
        // there is no temp file to remove.
        ResumableAttachUploadInfo uploadInfo = loadUploadInfo(api, attachLocalId);
        if (uploadInfo != null) {
            Uri tempFile = Uri.parse(uploadInfo.targetFile);
            boolean tempFileRemovable = uploadInfo.targetFileRemovable;

            removeUploadInfo(api, uploadInfo);
            // Only a file flagged removable is deleted, and this class sets that flag only for a
            // file produced by conversion.
            if (tempFileRemovable && !deleteFile(tempFile)) {
                LOG.error(new ImEngineException("By some reasons temp file is cannot be deleted: " + tempFile));
            }
        }

        // The attach is marked REJECTED even when no record was found.
        updateAttachState(api, attachLocalId, uploadState);
        api.dispatch(this, new AttachRemovedEvent(attachLocalId));
        api.dispatch(this, new MsgSyncStateEvent(TAG, dialogId, msgLocalId));
    }

    @Override
    public final void execute(EngineApi api) throws Exception {
        // Objects
        Context context = api.getContext();
        ApiExecutor apiExecutor = api.getApiConfig();
        EngineStorage storage = api.getStorage();

        // Init
        api.dispatch(this, new ProgressEvent(attachLocalId, 0, 1000));
        // A record is saved only after preparation, so a loaded record goes straight to the chunk
        // loop with its stored session id and byte count.
        ResumableAttachUploadInfo uploadInfo = loadUploadInfo(api, attachLocalId);
        if (uploadInfo == null) {
            LOG.debug(String.format(Locale.ENGLISH, "new video uploading for attach %d", attachLocalId));
            uploadInfo = new ResumableAttachUploadInfo();
            uploadInfo.attachLocalId = attachLocalId;
            uploadInfo.targetFile = "";
            uploadInfo.targetFileRemovable = false;
            uploadInfo.isPrepared = false;
            uploadInfo.contentFileName = "";
            uploadInfo.contentType = "";
            api.ensureNetwork(false);
            // The session id is made once per new record and reused by every chunk, including
            // after a resume.
            uploadInfo.sessionId = UUID.randomUUID().toString();
            uploadInfo.bytesUploaded = 0;
            uploadInfo.bytesTotal = -1;
        } else {
            LOG.debug(String.format(Locale.ENGLISH, "resume video uploading for attach %d, uploaded %f", attachLocalId, (float) uploadInfo.bytesUploaded / uploadInfo.bytesTotal));
        }

        // Preparation runs once per record. It resolves the attach to its local file, converts the
        // file if needed and records the target file's details.
        if (!uploadInfo.isPrepared) {
            File cacheDir = api.getCacheDir();
            UriConverter uriConverter = api.getUriConverter();

            // Load info about video
            int attachLocalId = this.attachLocalId;
            Context innerContext = api.getContext();
            Attach attach = api.getStorage().getMessagesDelegate().getEntryDelegate().getAttach(attachLocalId);
            // A missing attach, a non-video attach or an empty localFile ends the task with
            // IllegalStateException before any conversion.
            if (attach == null) {
                throw new IllegalStateException("Attach not found. AttachLocalId: " + attachLocalId);
            } else if (!(attach instanceof AttachVideo)) {
                throw new IllegalStateException("Attach is not video attach. Attach: " + attach);
            }
            AttachVideo attachVideo = (AttachVideo) attach;
            String localFile = attachVideo.getLocalFile();
            if (localFile.length() == 0) {
                throw new IllegalStateException("Attach's localFile is empty. Attach: " + attach);
            }
            Uri uri = Uri.parse(localFile);
            VideoFileInfo fileInfo = loadFileInfo(innerContext, uri);

            // Convert file if need
            int localId = this.attachLocalId;
            int startPercent = CONVERT_PB_START_PROGRESS;
            int endPercent = CONVERT_PB_END_PROGRESS;
            int totalProgress = CONVERT_PB_TOTAL_PROGRESS;
            ConvertProgressListener listener = new ConvertProgressListener(api, localId, startPercent, endPercent, totalProgress);
            // The converter returns the same uri when it does not handle the file, so no
            // conversion also means no temp file.
            Uri converted = FileConverter.convert(api, fileInfo.uri, cacheDir, uriConverter, "im-file-convert", listener);

            // Update fileInfo if uri was changed
            boolean converterCausedRealConvert = !converted.equals(fileInfo.uri);
            // Name, type and size are read again from the converted file, so the record describes
            // the file that is actually uploaded.
            if (converterCausedRealConvert) {
                fileInfo = loadFileInfo(context, converted);
            }
            uploadInfo.targetFile = fileInfo.uri.toString();
            uploadInfo.targetFileRemovable = converterCausedRealConvert;
            uploadInfo.isPrepared = true;
            uploadInfo.contentFileName = fileInfo.fileName;
            uploadInfo.contentType = fileInfo.mimeType;
            // bytesTotal is set from the target file's size, and the chunk math below relies on
            // it.
            uploadInfo.bytesUploaded = 0;
            uploadInfo.bytesTotal = fileInfo.fileSize;

            // Saving here makes preparation durable: a restart skips conversion and reuses the
            // same target file.
            saveUploadInfo(api, uploadInfo);
            LOG.debug(String.format(Locale.ENGLISH, "convert video for attach %d", this.attachLocalId));
        }

        api.dispatch(this, new ProgressEvent(attachLocalId, CONVERT_PB_END_PROGRESS, CONVERT_PB_TOTAL_PROGRESS));

        // Check info and reload if need
        Uri targetUri = Uri.parse(uploadInfo.targetFile);
        // File info is reread on every run and supplies the name, type, uri and size sent with
        // each chunk, while chunk bounds come from the stored bytesTotal.
        VideoFileInfo fileInfo = loadFileInfo(context, targetUri);
        // Deletion is limited to removable files with a file scheme, since deleteFile turns the
        // uri path into a File.
        boolean tempFile = uploadInfo.targetFileRemovable && fileInfo.uri.getScheme().equalsIgnoreCase("file");

        int bytesUploaded = uploadInfo.bytesUploaded;
        int bytesTotal = uploadInfo.bytesTotal;

        // Ceiling division. Example: bytesTotal 5,000,000 is 2 full chunks of 2,097,152 plus
        // 805,696 bytes, so 3 chunks with indices 0..2. A resume with bytesUploaded 4,194,304
        // starts at index 2, and with bytesTotal 0 the loop does not run.
        int chunksCount = (bytesTotal / VIDEO_CHUNK_SIZE) + (bytesTotal % VIDEO_CHUNK_SIZE == 0 ? 0 : 1);
        int firstChunkIndex = bytesUploaded / VIDEO_CHUNK_SIZE;
        int lastChunkIndex = chunksCount - 1;
        for (int chunkIndex = firstChunkIndex; chunkIndex <= lastChunkIndex; chunkIndex++) {
            // Each chunk gets an equal integer share of the 850 upload units. Example with 3
            // chunks: 283 each, giving the ranges 150..433, 433..716 and 716..999.
            int pbDeltaProgress = UPLOAD_PB_PROGRESS / chunksCount;
            int chunkStartProgress = UPLOAD_PB_START_PROGRESS + pbDeltaProgress * chunkIndex;
            int chunkEndProgress = chunkStartProgress + pbDeltaProgress;

            ProgressListener progressListener = new UploadProgressListener(api, attachLocalId, chunkStartProgress, chunkEndProgress, UPLOAD_PB_TOTAL_PROGRESS);

            // end is inclusive and clipped to the file size. For the last of 3 chunks of a
            // 5,000,000-byte file, min(6,291,456, 5,000,000) - 1 = 4,999,999.
            int end = (chunkIndex + 1) * VIDEO_CHUNK_SIZE;
            end = Math.min(end, bytesTotal) - 1;

            ApiCall.ChunkUploadRequestBuilder apiCall = new ApiCall.ChunkUploadRequestBuilder()
                    .setUploadUrl(uploadUrl)
                    .setFileName(fileInfo.fileName)
                    .setMimeType(fileInfo.mimeType)
                    .setSessionId(uploadInfo.sessionId + "")
                    .setUri(fileInfo.uri)
                    .setFileSize(fileInfo.fileSize)
                    .setStart(chunkIndex * VIDEO_CHUNK_SIZE)
                    .setEnd(end)
                    .setResumable(true);
            // executeCall's result must be true after the last chunk, and the result for earlier
            // chunks is not checked.
            boolean lastChunk = chunkIndex == lastChunkIndex;
            boolean allUploaded = apiExecutor.executeCall(new ApiCall(apiCall), progressListener);

            if (lastChunk && !allUploaded) {
                throw new ImEngineException("We sent last chunk to server, but did receive info about not all chunks were uploaded");
            }

            // Progress is saved only after a chunk succeeded, so if a call throws, the next run
            // resends that chunk from its start.
            uploadInfo.bytesUploaded = end + 1;
            saveUploadInfo(api, uploadInfo);
            LOG.debug(String.format(Locale.ENGLISH, "continue video uploading for attach %d, uploaded %f", attachLocalId, (float) uploadInfo.bytesUploaded / uploadInfo.bytesTotal));
        }

        // Reports 1000 of 1000 to cover the units lost to integer division, such as ending at 999
        // in the 3-chunk example.
        api.dispatch(this, new ProgressEvent(attachLocalId, CONVERT_PB_TOTAL_PROGRESS, CONVERT_PB_TOTAL_PROGRESS));
        LOG.debug(String.format(Locale.ENGLISH, "finish video uploading for attach %d", this.attachLocalId));
        updateAttachState(api, attachLocalId, AttachSyncState.DONE);
        removeUploadInfo(api, uploadInfo);
        if (tempFile && !deleteFile(fileInfo.uri)) {
            LOG.error(new ImEngineException("By some reasons temp file is cannot be deleted: " + fileInfo.uri));
        }

        // Notify
        Attach attach = storage.getMessagesDelegate().getEntryDelegate().getAttach(attachLocalId);
        if (attach != null) {
            api.dispatch(this, new AttachRemovedEvent(attachLocalId));
            api.dispatch(this, new AttachChangedEvent(TAG, attach));
        }
        api.dispatch(this, new MsgSyncStateEvent(TAG, dialogId, msgLocalId));
    }

    @Override
    @NonNull
    public String toString() {
        final StringBuilder sb = new StringBuilder("MsgVideoUploadBgTask{");
        sb.append("mDialogId=").append(dialogId);
        sb.append(", mAttachLocalId=").append(attachLocalId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Read failures become IllegalStateException. FileNotFoundException is caught first, since it
     * is a subclass of IOException, to give it its own message.
     */
    private static VideoFileInfo loadFileInfo(Context context, Uri uri) {
        try {
            MediaInfoReader.MediaInfo mediaInfo = MediaInfoReader.read(context, uri);
            VideoFileInfo info = new VideoFileInfo();
            info.uri = uri;
            info.fileName = mediaInfo.fileName;
            info.fileSize = mediaInfo.fileSize;
            info.mimeType = mediaInfo.mimeType;
            return info;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Video file not exists", e);
        } catch (IOException e) {
            throw new IllegalStateException("Video file can not be read", e);
        }
    }

    /**
     * Resume records are kept in storage keyed by attach local id and are reached through the
     * friends delegate.
     */
    private static ResumableAttachUploadInfo loadUploadInfo(EngineApi api, int attachLocalId) {
        return api.getStorage().getFriendsDelegate().getResumableUploadInfo(attachLocalId);
    }

    private static void saveUploadInfo(EngineApi api, ResumableAttachUploadInfo uploadInfo) {
        api.getStorage().getFriendsDelegate().saveResumableUploadInfo(uploadInfo);
    }

    private static void removeUploadInfo(EngineApi api, ResumableAttachUploadInfo uploadInfo) {
        api.getStorage().getFriendsDelegate().deleteResumableUploadInfo(uploadInfo.attachLocalId);
    }

    private static void updateAttachState(EngineApi api, int attachLocalId, AttachSyncState attachUploadState) {
        api.getStorage().getMessagesDelegate().getEntryDelegate().updateSyncState(attachLocalId, attachUploadState);
    }

    /**
     * Uses only the uri's path and returns false when the file was not deleted.
     */
    private static boolean deleteFile(Uri file) {
        File fileObj = new File(file.getPath());
        return fileObj.delete();
    }

    /**
     * Details of the file being uploaded, as read through MediaInfoReader.
     */
    private static final class VideoFileInfo {
        public Uri uri;
        public String fileName;
        public int fileSize;
        public String mimeType;

        private VideoFileInfo() {}
    }

    public static final class VideoUploadTaskBuilder {

        private MsgVideoUploadTask task = new MsgVideoUploadTask();

        private boolean dialogIdSet = false;
        private boolean msgLocalIdSet = false;
        private boolean attachLocalIdSet = false;
        private boolean uploadUrlSet = false;

        public final VideoUploadTaskBuilder setDialogId(Integer dialogId) {
            task.dialogId = dialogId;
            dialogIdSet = true;
            return this;
        }

        public final VideoUploadTaskBuilder setMsgLocalId(Integer msgLocalId) {
            task.msgLocalId = msgLocalId;
            msgLocalIdSet = true;
            return this;
        }

        public final VideoUploadTaskBuilder setAttachLocalId(int attachLocalId) {
            task.attachLocalId = attachLocalId;
            attachLocalIdSet = true;
            return this;
        }

        public final VideoUploadTaskBuilder setUploadUrl(String uploadUrl) {
            task.uploadUrl = uploadUrl;
            uploadUrlSet = true;
            return this;
        }

        /**
         * All four setters must have been called and each value must pass its check, and uploadUrl
         * must also be non-empty. The same task instance is returned on every call.
         */
        public final MsgVideoUploadTask build() {
            if (!dialogIdSet) {
                throw new IllegalArgumentException("dialogId is not defined");
            }
            if (!IdValidator.isValidDialogId(task.dialogId)) {
                throw new IllegalArgumentException("Illegal dialogId value: " + task.dialogId);
            }
            if (!msgLocalIdSet) {
                throw new IllegalArgumentException("msgLocalId is not defined");
            }
            if (!IdValidator.isValidMsgLocalId(task.msgLocalId)) {
                throw new IllegalArgumentException("Illegal msgLocalId value: " + task.msgLocalId);
            }
            if (!attachLocalIdSet) {
                throw new IllegalArgumentException("attachLocalId is not defined");
            }
            if (!IdValidator.isValidAttachLocalId(task.attachLocalId)) {
                throw new IllegalArgumentException("Illegal attachLocalId value: " + task.attachLocalId);
            }
            if (!uploadUrlSet) {
                throw new IllegalArgumentException("uploadUrl is not defined");
            }
            boolean urlIsValid = task.uploadUrl != null && task.uploadUrl.length() > 0;
            if (!urlIsValid) {
                throw new IllegalArgumentException("Illegal uploadUrl value: " + task.uploadUrl);
            }
            return task;
        }
    }
}
