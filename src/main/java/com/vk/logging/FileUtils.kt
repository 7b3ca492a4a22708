/*
 * Provides null-tolerant file helpers for logging: existence checks, recursive deletion, file
 * creation, appending UTF-8 text, and zipping several files into one archive. Most helpers return
 * false or quietly do nothing on null paths or exceptions instead of throwing. FileBackup builds
 * on zipFiles and deletePath to manage a "<baseName>.zip" archive and a "<baseName>up.zip" backup
 * copy. Its methods depend on order: loadArchive must set the archive before archiveFiles or
 * prepareBackup can act, and each successful prepareBackup clears it again.
 */
package com.vk.logging

import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {
    @JvmStatic
    fun fileExists(pathname: String?): Boolean {
        // An empty or null path counts as not existing, so File is never built from an empty name.
        return !TextUtils.isEmpty(pathname) && File(pathname).exists()
    }

    fun deletePath(pathname: String?): Boolean {
        return !TextUtils.isEmpty(pathname) && deleteRecursive(File(pathname))
    }

    /**
     * Returns false for null or missing files; directories are emptied depth-first before being
     * removed.
     */
    fun deleteRecursive(file: File?): Boolean {
        if (file == null) {
            return false
        }
        if (!file.exists()) return false
        return if (file.isDirectory) {
            deleteDirectoryContents(file)
        } else {
            file.delete()
        }
    }

    /**
     * Any existing file is deleted first, so the result reports only whether createNewFile made a
     * fresh, empty file.
     */
    fun recreateFile(file: File?): Boolean {
        if (file == null) {
            return false
        }
        try {
            if (file.exists()) {
                file.delete()
            }
            return createFile(file)
        } catch (ignore: Exception) {
            return false
        }
    }

    @JvmStatic
    fun createFile(file: File?): Boolean {
        if (file == null) {
            return false
        }
        return try {
            val parentFile = file.parentFile
            // Missing parent directories are created first, because createNewFile fails when the
            // parent does not exist.
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }
            file.createNewFile()
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * The target is deleted whenever the result is false, so a partial or empty archive never
     * stays on disk.
     */
    fun zipFiles(files: ArrayList<File>, target: File?): Boolean {
        if (files.isEmpty() || target == null) {
            deleteRecursive(target)
            return false
        }
        var out: FileOutputStream? = null
        var buf: ZipOutputStream? = null
        try {
            val data = ByteArray(1024)
            for (source in files) {
                // only existing regular files of at least 4 bytes are archived
                if (source.exists() && source.isFile && source.length() >= 4) {
                    // The output stream is opened only when the first qualifying file is found, so
                    // no target is created if no input qualifies.
                    if (out == null) {
                        out = FileOutputStream(target)
                        buf = ZipOutputStream(out)
                    }
                    if (buf != null) {
                        val `is` =
                            FileInputStream(source.absolutePath)
                        try {
                            val entry = ZipEntry(source.name)
                            buf.putNextEntry(entry)
                            var len: Int
                            // Copies in 1024-byte chunks until read returns a non-positive count
                            // at end of stream.
                            while (`is`.read(data).also { len = it } > 0) {
                                buf.write(data, 0, len)
                            }
                            buf.closeEntry()
                        } finally {
                            `is`.close()
                        }
                    }
                }
            }
            // A target that was never opened has length 0, which covers the case where every input
            // was skipped.
            if (target.length() == 0L) {
                deleteRecursive(target)
                return false
            }
            return true
        } catch (ignore: Exception) {
            deleteRecursive(target)
            return false
        } finally {
            try {
                buf?.close()
            } catch (ignore: Exception) {
            }
            try {
                out?.close()
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Children are removed before the directory itself, because File.delete fails on a non-empty
     * directory.
     */
    private fun deleteDirectoryContents(file: File): Boolean {
        // For a missing directory this returns the result of delete, which is false.
        if (!file.exists()) {
            return file.delete()
        }
        val files = file.listFiles()
        if (files != null) {
            for (value in files) {
                if (value.isDirectory) {
                    deleteDirectoryContents(
                        value
                    )
                } else {
                    value.delete()
                }
            }
        }
        return file.delete()
    }

    /**
     * Manages a zip archive and its backup named from baseName; construction deletes any leftover
     * backup.
     */
    class FileBackup(private val baseName: String) {
        private var archive: File? = null

        fun getBaseName(): String? {
            return baseName
        }

        private fun getZipFileName(): String? {
            if (!TextUtils.isEmpty(baseName)) {
                return "$baseName.zip"
            }
            return null
        }

        /**
         * For baseName "log" this yields "logup.zip", which sits beside "log.zip".
         */
        private fun getBupFileName(): String? {
            if (!TextUtils.isEmpty(baseName)) {
                return "${baseName}up.zip"
            }
            return null
        }

        fun isBaseNameEmpty(): Boolean {
            return TextUtils.isEmpty(baseName)
        }

        fun archiveFiles(files: ArrayList<File>): Boolean {
            // The file named baseName itself is archived along with the given files.
            if (File(baseName).exists()) {
                files.add(File(baseName))
            }
            // On success every input file, including the baseName file, is deleted; on failure
            // archive is cleared so prepareBackup returns null.
            if (zipFiles(files, archive)) {
                for (file in files) {
                    if (file.exists()) {
                        file.delete()
                    }
                }
                return true
            } else {
                archive = null
                return false
            }
        }

        fun clearBackups() {
            deletePath(getZipFileName())
            deletePath(getBupFileName())
        }

        fun removeZip() {
            deletePath(getZipFileName())
        }

        /**
         * Copies the zip into the backup file, deletes the zip and returns the backup path;
         * returns null if no archive is loaded, the zip is missing, or the copy fails.
         */
        fun prepareBackup(): String? {
            if (archive != null && fileExists(getZipFileName())) {
                try {
                    val src = File(getZipFileName()!!)
                    val tgt = File(getBupFileName()!!)
                    if (!tgt.exists()) {
                        createFile(tgt)
                    }
                    FileInputStream(src).channel.use { inChannel ->
                        FileOutputStream(tgt).channel.use { outChannel ->
                            outChannel.transferFrom(
                                inChannel,
                                0,
                                inChannel.size()
                            )
                        }
                    }
                    deletePath(getZipFileName())
                    archive = null
                    return getBupFileName()
                } catch (ignore: Exception) {
                }
            }
            return null
        }

        fun loadArchive(): Boolean {
            // Points archive at "<baseName>.zip" whether or not it exists; a missing file has
            // length 0, so the result is false.
            archive = File(getZipFileName())
            return archive!!.length() > 0
        }

        init {
            deletePath(getBupFileName())
        }
    }

    /**
     * Appends data as UTF-8 to the end of the file; null data or any I/O error is silently
     * dropped.
     */
    @JvmStatic
    fun appendText(data: StringBuilder?, file: File?) {
        try {
            val bytes = data!!.toString().toByteArray(Charsets.UTF_8)
            FileOutputStream(file, true).use { os -> os.write(bytes) }
        } catch (ignore: Exception) {
        }
    }
}
