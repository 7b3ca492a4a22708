/*
 * Callback contract for clicks and long clicks on a single document.
 */
package sova.x.fragments.documents;

import sova.api.Document;

public interface DocumentActionListener {
    void onDocumentClick(Document document);
    boolean onDocumentLongClick(Document document);
}
