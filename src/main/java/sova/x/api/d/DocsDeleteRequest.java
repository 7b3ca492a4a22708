/*
 * Deletes one document through "docs.delete", sending the owner id and document id each under both
 * a short and a long parameter name.
 */
package sova.x.api.d;

import sova.api.ApiRequest;

public final class DocsDeleteRequest extends ApiRequest {
    public DocsDeleteRequest(int ownerId, int docId) {
        super("docs.delete");
        param("oid", ownerId).param("owner_id", ownerId);
        param("did", docId).param("doc_id", docId);
    }
}
