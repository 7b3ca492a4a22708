/*
 * Positive-button handler for the delete confirmation dialog. It sends a delete request built from
 * the document's owner id and id, wraps it with progress on the fragment's activity, and removes
 * the document from the list once the request succeeds.
 */
package sova.x.fragments.documents;

import android.content.DialogInterface;

import sova.api.Document;
import sova.x.api.d.DocsDeleteRequest;

final class DeleteDocumentConfirmListener implements DialogInterface.OnClickListener {

    final DocumentsListFragment fragment;
    final Document document;

    DeleteDocumentConfirmListener(DocumentsListFragment fragment, Document document) {
        this.fragment = fragment;
        this.document = document;
    }

    @Override
    public final void onClick(DialogInterface p1, int p2) {
        new DocsDeleteRequest(document.ownerId, document.id)
                .setCallback(new DeleteDocumentCallback(fragment, fragment.getActivity(), document))
                .wrapProgress(fragment.getActivity())
                .exec();
    }

}
