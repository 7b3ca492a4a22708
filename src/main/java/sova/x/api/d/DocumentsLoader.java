/*
 * Pages through an owner's documents with DocsGetRequest. Each page is appended to a list seeded
 * from the constructor and reported through the abstract onDocumentsLoaded. loadMore starts at
 * most one request at a time. onResult or onError clears the loading flag and updates hasMore
 * before the callback runs.
 */
package sova.x.api.d;

import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.api.Document;
import sova.api.ResultListener;
import sova.x.data.VKList;

public abstract class DocumentsLoader implements ResultListener {
    private final ArrayList<Document> documents = new ArrayList<>();
    private final int ownerId;
    private final int count;
    private final int type;
    volatile boolean hasMore = true;
    volatile boolean loading = false;
    volatile ApiRequest2 request;

    public DocumentsLoader(@NonNull ArrayList<Document> list, int type, int ownerId) {
        this.documents.addAll(list);
        this.type = type;
        // The page size is the seed list's length, or 20 for an empty seed, so a seed of 30
        // documents fetches 30 per page.
        this.count = list.size() > 0 ? list.size() : 20;
        this.ownerId = ownerId;
    }

    public final boolean loadMore() {
        // No request starts while one is in flight or after the last page, and false is returned.
        if (this.loading || !this.hasMore) {
            return false;
        }
        this.loading = true;
        // The offset is the number of documents already held, so each page continues right after
        // the previous one.
        ApiRequest2<VKList<Document>> docsRequest = new DocsGetRequest(this.ownerId, this.documents.size(), this.count, this.type).setCallback(this);
        Looper.getMainLooper();
        this.request = docsRequest.exec();
        return true;
    }

    @Override
    public final void onResult(Object response) {
        VKList result = (VKList) response;
        this.loading = false;
        // A page shorter than the page size ends paging: a page size of 20 and 12 results give
        // false.
        this.hasMore = result.size() >= this.count;
        this.documents.addAll(result);
        onDocumentsLoaded(this.documents, this.hasMore);
    }

    @Override
    public final void onError(ApiRequest2.ApiError error) {
        this.loading = false;
        // An error stops further paging, but the callback still gets the documents loaded so far.
        this.hasMore = false;
        onDocumentsLoaded(this.documents, this.hasMore);
    }

    public abstract void onDocumentsLoaded(ArrayList<Document> documents, boolean hasMore);
}
