/*
 * Reads a local file's name, size and MIME type, from a content uri's provider or from the file
 * system, and falls back on fixed defaults.
 */
package com.vk.im.engine.internal.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Name, size and MIME type of a local media file, given as a file or a content uri (the video upload sends them
 * with the file).
 */
object MediaInfoReader {

    class MediaInfo(@JvmField val fileName: String, @JvmField val fileSize: Int, @JvmField val mimeType: String)

    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, uri: Uri): MediaInfo {
        var name: String? = null
        /**
         * -1 stays as the size when the provider gives none.
         */
        var size = -1L
        if (uri.scheme == "content") {
            // A null cursor raises FileNotFoundException; an empty cursor leaves name and size
            // unset.
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) name = c.getString(nameIndex)
                    if (sizeIndex >= 0 && !c.isNull(sizeIndex)) size = c.getLong(sizeIndex)
                }
            } ?: throw FileNotFoundException("No media at $uri")
        } else {
            val file = File(uri.path ?: throw FileNotFoundException("No path in $uri"))
            if (!file.exists()) throw FileNotFoundException("No file $file")
            name = file.name
            size = file.length()
        }
        /**
         * The name falls back to the uri's last segment, then to "video".
         */
        val fileName = name ?: uri.lastPathSegment ?: "video"
        /**
         * Lowercased text after the last dot: "Clip.MP4" gives "mp4", and a name without a dot
         * gives "".
         */
        val extension = fileName.substringAfterLast('.', "").lowercase()
        /**
         * The resolver's type wins, then the type for the extension, then "video/mp4".
         */
        val mimeType = context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "video/mp4"
        return MediaInfo(fileName, size.toInt(), mimeType)
    }
}
