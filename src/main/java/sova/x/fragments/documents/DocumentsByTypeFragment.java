/*
 * Lists one owner's documents of one type. Documents passed in through the arguments are shown
 * first, without a request. Later pages come from a typed documents request, and each result goes
 * either to the base page-loading logic or to its error handling.
 */
package sova.x.fragments.documents;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import sova.api.ApiRequest;
import sova.api.Document;
import sova.api.ResultListener;
import sova.x.api.d.DocsGetRequest;
import sova.x.data.VKList;

public class DocumentsByTypeFragment extends DocumentsListFragment {
    public int typeId;
    protected DocumentsAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        typeId = getArguments().getInt("type_id");
        ArrayList<Parcelable> preloadedDocs = getArguments().getParcelableArrayList("preloaded_docs");
        if (preloadedDocs != null) {
            ArrayList<Document> docs = new ArrayList<>(preloadedDocs.size());
            for (Parcelable p : preloadedDocs) {
                docs.add((Document) p);
            }
            // More pages may follow the handed-in ones.
            onDataLoaded(docs, true);
            // Removing the preloaded list from the arguments means a later onViewCreated on the
            // same arguments does not feed those documents in a second time.
            getArguments().remove("preloaded_docs");
        }
    }

    @Override
    protected void loadPage(int offset, int count) {
        Activity activity = getActivity();
        // Without an activity the fragment is not attached, so the page load is skipped and no
        // request is stored.
        if (activity == null) {
            return;
        }
        int ownerId = getArguments().getInt("owner_id");
        currentRequest = new DocsGetRequest(ownerId, offset, count, typeId).setCallback(new ResultListener() {
            @Override
            public void onResult(Object o) {
                VKList v = (VKList) o;
                activity.invalidateOptionsMenu();
                DocumentsByTypeFragment.this.onDataLoaded(v);
            }

            @Override
            public void onError(ApiRequest.ApiError ex) {
                DocumentsByTypeFragment.this.onError(ex);
            }
        }).exec();
    }

    @Override
    protected final RecyclerView.Adapter getRecyclerAdapter() {
        if (adapter == null) {
            // The adapter is created once and cached, so removeDocument in the base class reaches
            // this same adapter over the shared data list.
            adapter = new DocumentsAdapter(data, this);
        }
        return adapter;
    }

}
