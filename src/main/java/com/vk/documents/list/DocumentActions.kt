/*
 * Static helpers that open, download and attach documents. openDocument picks a viewer from the
 * preview URL and extension, and saveDocument downloads after storage permission is granted.
 * pickImages and pickFiles start pickers, and parseAttachResult turns their results into pending
 * upload attachments. The results are matched by request codes 101 and 103.
 */
package com.vk.documents.list

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.vk.attachpicker.PhotoVideoAttachActivity
import com.vk.core.util.DownloadUtils
import com.vk.permission.PermissionHelper
import java.io.File
import sova.x.PhotoViewer
import sova.x.R
import sova.api.Document
import sova.x.attachments.PendingDocumentAttachment
import sova.x.fragments.WebViewFragment
import sova.x.fragments.utils.FilePickerFragment
import sova.gifs.GifViewer
import sova.x.upload.UploadManager
import sova.app.utils.ActivityUtils

class DocumentActions {
    companion object {
        /**
         * Without a preview URL, web documents open their page and other documents go to
         * onFallback; if onFallback is null, nothing happens. With a preview URL, the extension
         * "gif" opens the GIF viewer and anything else opens the photo viewer on the full URL.
         */
        fun openDocument(document: Document, activity: Activity, onFallback: ((Document) -> Unit)?) {
            if (document.previewUrl.isNullOrEmpty()) {
                if (document.isWebDocument()) WebViewFragment.WebViewBuilder(document.pageUrl).open(activity)
                else onFallback?.invoke(document) ?: return
            } else {
                if ("gif" == document.ext) {
                    GifViewer.fromDocument(ActivityUtils.findActivity(activity), document, null)
                } else {
                    PhotoViewer(activity, document.url, document.getTitle(), null).show()
                }
            }
        }


        /**
         * The download runs only in the permission-granted callback, and a refusal does nothing.
         * The file name is the title with slashes replaced, so "a/b.pdf" becomes "a_b.pdf". An
         * empty title uses the URL's last path segment.
         */
        fun saveDocument(document: Document, context: Context) {
            PermissionHelper.requestPermissions(context,
                    PermissionHelper.externalStoragePermissions,
                    R.string.permissions_storage,
                    R.string.permissions_storage,
                    {
                        with(Uri.parse(document.url)) {
                            DownloadUtils.downloadFile(context,
                                    if (TextUtils.isEmpty(document.getTitle())) lastPathSegment
                                    else document.getTitle().replace('/', '_'),
                                    document.url)
                        }
                    },
                    null)
        }

        /**
         * i caps the selection, and the result comes back under request code 101.
         */
        fun pickImages(fragment: Fragment, i: Int) {
            fragment.startActivityForResult(Intent(fragment.activity, PhotoVideoAttachActivity::class.java)
                    .putExtra("selection_limit", i)
                    .putExtra("prevent_styling", true)
                    .putExtra("media_type", 111),
                    101)
        }

        /**
         * 200L * 1024 * 1024 is 209,715,200 bytes, and the Long literal keeps the product in Long.
         * The result comes back under request code 103.
         */
        fun pickFiles(fragment: Fragment) {
            // Files are limited to 200 MB
            FilePickerFragment.Builder()
                    .setMaxFileSize(200L * 1024 * 1024)
                    .startForResult(fragment, 103)
        }

        fun parseAttachResult(data: Intent, requestCode: Int): ArrayList<PendingDocumentAttachment> {
            val result = ArrayList<PendingDocumentAttachment>()
            if (requestCode == 101) {
                // Only file and content URIs are kept. The size is File(uri.path).length() cut to
                // Int, and the extension is the last piece after splitting on dots, so "photo.jpg"
                // gives "jpg".
                data.getBundleExtra("result_attachments")?.getParcelableArrayList<Uri>("result_files")?.forEach { uri ->
                    if ("file" == uri.scheme || "content" == uri.scheme) {
                        result.add(PendingDocumentAttachment(uri.lastPathSegment, uri.toString(), File(uri.path).length().toInt(),
                                uri.toString(), 0, UploadManager.nextId(), uri.lastPathSegment.split(".").let { if (it.isNotEmpty()) it[it.size - 1] else "" }))
                    }
                }
            } else if (requestCode == 103) {
                data.getParcelableArrayListExtra<PendingDocumentAttachment>("files")?.let {
                    result.addAll(it)
                }
            }
            // Any other request code, or a missing extra, returns an empty list.
            return result
        }
    }
}
