/*
 * Multipart entry that points to a file by Uri, with a file name that is either given or taken
 * from the Uri's last path segment. Both constructors reject a null Uri, and only the two-argument
 * constructor rejects a null name.
 */
package com.vk.im.api.multipart;

import android.net.Uri;

public final class MultipartEntryFile implements MultipartEntry {
    public String fileName;

    public Uri uri;

    public MultipartEntryFile(Uri fileUri, String fileName) {
        if (fileUri == null) {
            throw new IllegalArgumentException("fileUri is null");
        }
        if (fileName == null) {
            throw new IllegalArgumentException("fileName is null");
        }
        this.uri = fileUri;
        this.fileName = fileName;
    }

    /**
     * The name comes from getLastPathSegment and is not null-checked, unlike the two-argument
     * constructor.
     */
    public MultipartEntryFile(Uri fileUri) {
        if (fileUri == null) {
            throw new IllegalArgumentException("fileUri is null");
        }
        this.uri = fileUri;
        this.fileName = fileUri.getLastPathSegment();
    }

    /**
     * Equality and hashCode use only the uri, so two entries with the same uri but different file
     * names count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MultipartEntryFile)) return false;

        MultipartEntryFile that = (MultipartEntryFile) o;

        return uri.equals(that.uri);

    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return "HttpMultipartEntryFile{" +
                "fileUri='" + uri + '\'' +
                '}';
    }
}
