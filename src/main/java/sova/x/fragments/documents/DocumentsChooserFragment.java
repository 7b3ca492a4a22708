/*
 * Shows a document picker with two rows: a header and a row of document tabs. Loading starts when
 * the fragment attaches. One execute request returns the tab sections and the first page of
 * documents, which rebuild the adapter's tab list before the base class is told that loading
 * finished. Inside the attach picker activity, the fragment hides its own toolbar and turns off
 * pull-to-refresh. Picked documents come back through onActivityResult and are returned to the
 * calling activity.
 */
package sova.x.fragments.documents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.attachpicker.AttachActivity;
import com.vk.attachpicker.ToolbarProvider;
import com.vk.documents.list.DocumentActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.api.ApiRequest;
import sova.api.ResultListener;
import sova.api.execute.ExecuteDocumentsRequest;
import sova.x.auth.AuthSession;
import sova.x.attachments.PendingDocumentAttachment;
import sova.x.fragments.CardRecyclerFragment;
import sova.x.ui.documents.DocumentHeaderHolder;
import sova.x.ui.documents.DocumentTabsHolder;
import sova.x.ui.recyclerview.ItemFlagsProvider;
import sova.ui.widget.SubPagerOfList;

public class DocumentsChooserFragment extends CardRecyclerFragment<List<ExecuteDocumentsRequest.ExecuteDocsItem>> implements ToolbarProvider {

    public DocumentsChooserFragment() {
        // The page size is 50. Auto-loading is off because onAttach starts the load itself.
        super(50);
        setAutoLoad(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setTitle(R.string.docs_add_title);
        setEmptyText(R.string.no_docs);
        setHasOptionsMenu(true);
        startLoading();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        list.setBackgroundColor(0xffebedf0);
        if (getActivity() instanceof AttachActivity) {
            view.setBackgroundColor(0xFFFFFFFF);
            getToolbar().setVisibility(View.GONE);
        }
    }

    @Override
    public final ViewGroup getToolbar(Context context) {
        return getToolbar();
    }

    public final boolean isSwipeRefreshEnabled() {
        return !(getActivity() instanceof AttachActivity) && super.isPullToRefreshEnabled();
    }

    @Override
    public final boolean isPullToRefreshEnabled() {
        return !(getActivity() instanceof AttachActivity) && super.isPullToRefreshEnabled();
    }

    @Override
    protected final void loadPage(int offset, int count) {
        // The offset and count are not passed on. One request returns the sections and the first
        // documents page, so the whole chooser loads as a single page.
        int ownerId = getArguments().getInt("owner_id");
        currentRequest = new ExecuteDocumentsRequest(ownerId).setCallback(new ResultListener() {
            @Override
            public void onResult(Object o) {
                ExecuteDocumentsRequest.ExecuteDocsResponse res = (ExecuteDocumentsRequest.ExecuteDocsResponse) o;
                // The tab list is rebuilt from scratch on each successful load, so a refresh
                // replaces the tabs instead of appending duplicates.
                adapter.items.clear();
                for (int i = 0; i < res.items.size(); i++) {
                    ExecuteDocumentsRequest.ExecuteDocsItem section = res.items.get(i);
                    // Only the first tab gets the first page of documents; the others get null. Each tab also
                    // gets the current session's user id.
                    adapter.items.add(new DocumentTabsHolder.DocumentsTab(section, i == 0 ? res.docs.getItems() : null, AuthSession.getCurrent().getUid()));
                }
                adapter.notifyDataSetChanged();
                // The base class gets a one-element list wrapping the sections, and false means no
                // further pages. The adapter draws from its own tab list, not from the base data.
                DocumentsChooserFragment.this.onDataLoaded(Collections.singletonList(res.items), false);
            }

            @Override
            public void onError(ApiRequest.ApiError ex) {
                DocumentsChooserFragment.this.onError(ex);
                // The error view shows and the progress view hides.
                ViewUtils.setVisibility(errorView, View.VISIBLE);
                ViewUtils.setVisibility(progressView, View.GONE);
                currentRequest = null;
            }
        }).exec();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result is handled. A cancelled pick, or one that parses to no documents,
        // leaves the chooser open.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<PendingDocumentAttachment> docs = DocumentActions.Companion.parseAttachResult(data, requestCode);
            if (!docs.isEmpty()) {
                Intent result = new Intent();
                // The parsed attachments go back under the "documents" extra with RESULT_OK, and
                // then the hosting activity finishes.
                result.putExtra("documents", docs);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        }
    }

    @Override
    protected final RecyclerView.Adapter getRecyclerAdapter() {
        if (adapter == null) {
            adapter = new ChooserAdapter();
        }
        return adapter;
    }

    private ChooserAdapter adapter = null;

    /**
     * Adapter with two fixed rows. Position 0 is the header, bound to this fragment; position 1 is
     * the tabs row, bound to the whole tab list.
     */
    final class ChooserAdapter extends UsableRecyclerView.Adapter implements ItemFlagsProvider {

        SubPagerOfList.ArrayListWithIndex<DocumentTabsHolder.DocumentsTab> items = new SubPagerOfList.ArrayListWithIndex<>();

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UsableRecyclerView.ViewHolder mHolder = (UsableRecyclerView.ViewHolder) holder;
            if (position == 0) {
                ((DocumentHeaderHolder) mHolder).setItem(DocumentsChooserFragment.this);
            } else {
                // The tab list's index is set to 1 on every bind, before the tabs holder receives
                // it.
                items.index = 1;
                ((DocumentTabsHolder) mHolder).setItem(items);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new DocumentHeaderHolder(parent);
            } else {
                return new DocumentTabsHolder(parent);
            }
        }

        @Override
        public final int getItemFlags(int p1) {
            // Every row gets the same flags, 4.
            return 4;
        }

        @Override
        public final int getItemCount() {
            // The count stays at two whatever the number of tabs, so an empty tab list still gives
            // a header and a tabs row.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            return (position == 0) ? 0 : 1;
        }

    }

}
