package com.vk.im.engine.models.upload;

/**
 * Where a resumable (chunked) upload of an attach stands: the file sent, its upload session and
 * how many bytes the server has (a row of resumable_upload).
 */
public final class ResumableAttachUploadInfo {
    public int attachLocalId;
    public String targetFile;
    public boolean targetFileRemovable;
    public boolean isPrepared;
    public String contentFileName;
    public String contentType;
    public String sessionId;
    public int bytesUploaded;
    public int bytesTotal;
}
