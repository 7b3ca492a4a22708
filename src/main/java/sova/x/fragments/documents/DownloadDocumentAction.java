/*
 * Runs as the callback of a storage-permission request and starts a download of the document's
 * URL. The file name is the title with slashes turned into underscores, so it cannot form extra
 * path segments. An empty title falls back to the URL's last path segment.
 */
package sova.x.fragments.documents;

import android.net.Uri;
import android.text.TextUtils;

import com.vk.core.util.DownloadUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import sova.api.Document;

final class DownloadDocumentAction implements Function0<Unit> {

    final DocumentsListFragment fragment;
    final Document document;

    DownloadDocumentAction(DocumentsListFragment fragment, Document document) {
        this.fragment = fragment;
        this.document = document;
    }

    @Override
    public final Unit invoke() {
        Uri uri = Uri.parse(document.url);
        String name = TextUtils.isEmpty(document.getTitle()) ? uri.getLastPathSegment() : document.getTitle().replace('/', '_');
        DownloadUtils.download(fragment.getActivity(), name, document.url);
        return Unit.INSTANCE;
    }

}
