/*
 * Adds a document, given by owner and document id, through "docs.add".
 */
package sova.x.api.d;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import sova.api.ApiRequest;

public final class DocsAddRequest extends ApiRequest {
    public DocsAddRequest(int ownerId, int docId, @Nullable String accessKey) {
        super("docs.add");
        // Each id goes under two parameter names, oid with owner_id and did with doc_id.
        param("oid", ownerId).param("owner_id", ownerId);
        param("did", docId).param("doc_id", docId);
        // access_key is sent only when it is neither null nor empty.
        if (!TextUtils.isEmpty(accessKey)) {
            param("access_key", accessKey);
        }
    }
}
