/*
 * Callback for a document delete request. When the request succeeds, it tells the list fragment
 * that made the request to remove that document from its list.
 */
package sova.x.fragments.documents;

import android.content.Context;

import sova.api.ApiCallback;
import sova.api.Document;

final class DeleteDocumentCallback extends ApiCallback {

    final DocumentsListFragment fragment;
    final Document document;

    DeleteDocumentCallback(DocumentsListFragment fragment, Context context, Document document) {
        super(context);
        this.fragment = fragment;
        this.document = document;
    }

    @Override
    public final void success() {
        fragment.removeDocument(document);
    }

}
