/*
 * Base fragment for document lists, and also the listener that document rows report taps to. A tap
 * opens the document through the shared document actions, using a handler that requests storage
 * permission and then downloads. A long press offers download or a confirmed delete, but only for
 * documents the current user may manage. The delete path ends in removeDocument, which drops the
 * item from the adapter. Starting a scroll hides the soft keyboard.
 */
package sova.x.fragments.documents;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.util.KeyboardUtils;
import com.vk.documents.list.DocumentActions;
import com.vk.permission.PermissionHelper;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.AlertDialogs;
import sova.x.R;
import sova.api.Document;
import sova.api.ItemInfo;
import sova.x.auth.AuthSession;
import sova.x.data.Groups;
import sova.x.fragments.VKRecyclerFragment;
import sova.x.ui.documents.DocumentItemHolder;

/**
 * Base for document lists. Subclasses load pages and must return a DocumentsAdapter from
 * getRecyclerAdapter, because removeDocument casts to it.
 */
public abstract class DocumentsListFragment extends VKRecyclerFragment<Document> implements DocumentActionListener {

    public DocumentsListFragment() {
        // The page size is 50. Auto-loading is off, so each subclass decides when to fill the
        // list.
        super(50);
        setAutoLoad(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // The scroll listener is attached after the base setup, which creates the list.
        list.setListener(scrollListener);
    }

    @Override
    public final void onDocumentClick(Document document) {
        // Taps on a row without a document are ignored.
        if (document != null) {
            DocumentActions.Companion.openDocument(document, getActivity(), clickHandler);
        }
    }

    @Override
    public final boolean onDocumentLongClick(final Document document) {
        final int ownerId = document.ownerId;
        // The menu appears only for documents the user can manage. For example, ownerId 5 that
        // belongs to the current user shows the menu. ownerId -7 shows it only if the user is
        // admin of group 7. Any other positive id returns false, so the long press is not
        // consumed.
        if (!AuthSession.isCurrentUser(ownerId) &&
                ownerId != 0 &&
                (ownerId >= 0 || !Groups.isAdmin(-ownerId))) {
            return false;
        }
        final CharSequence[] items = new CharSequence[] {
                getString(R.string.download),
                getString(R.string.delete)
        };
        new AlertDialogs.AlertDialogBuilder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Download passes the download action as the callback of a
                        // storage-permission request. Delete first opens a yes/no dialog whose yes
                        // button sends the delete request.
                        switch (which) {
                            case 0: //Download
                                PermissionHelper.INSTANCE.requestPermissionsWithFragment(getActivity(), PermissionHelper.INSTANCE.getExternalStoragePermissions(), R.string.permissions_storage,
                                        R.string.permissions_storage, new DownloadDocumentAction(DocumentsListFragment.this, document), null);
                                break;
                            case 1: //Delete
                                new AlertDialogs.AlertDialogBuilder(getActivity()).setTitle(R.string.confirm).setMessage(R.string.document_delete_confirm).setPositiveButton(R.string.yes, new DeleteDocumentConfirmListener(DocumentsListFragment.this, document)).setNegativeButton(R.string.no, null).show();
                                break;
                        }
                    }
                }).show();
        // Returning true consumes the long press, so the row does not also handle it as a tap.
        return true;
    }

    protected final void removeDocument(Document document) {
        // Goes through getRecyclerAdapter to reach the existing adapter, so subclasses must cache
        // theirs, as DocumentsByTypeFragment does.
        DocumentsAdapter adapter = (DocumentsAdapter) getRecyclerAdapter();
        if (adapter != null) {
            adapter.removeDocument(document);
        }
    }

    /**
     * Handed to openDocument as the handler it may call with a document. It goes through the same
     * storage-permission request and download as the long-press menu.
     */
    private final Function1<Document, Unit> clickHandler = new Function1<Document, Unit>() {
        @Override
        public final Unit invoke(final Document document) {
            PermissionHelper.INSTANCE.requestPermissionsWithFragment(getActivity(), PermissionHelper.INSTANCE.getExternalStoragePermissions(), R.string.permissions_storage,
                    R.string.permissions_storage, new DownloadDocumentAction(DocumentsListFragment.this, document), null);
            return Unit.INSTANCE;
        }
    };

    /**
     * Only the start of a scroll does anything here. Reaching the last item loads nothing, because
     * page loading is left to subclasses.
     */
    private final UsableRecyclerView.Listener scrollListener = new UsableRecyclerView.Listener() {

        @Override
        public void onScrolledToLastItem() {

        }

        @Override
        public void onScrollStarted() {
            Activity activity = getActivity();
            if (activity != null) {
                KeyboardUtils.hideKeyboard(activity);
            }
        }

        @Override
        public void onScrollStopped() {

        }

    };

    /**
     * Adapter over the list it is given, without a copy, so removals here change that same list.
     * Stable ids come from document ids, and each row has one preview image.
     */
    protected static final class DocumentsAdapter extends UsableRecyclerView.Adapter {

        @NonNull
        private final List<Document> documents;
        @NonNull
        private final DocumentActionListener listener;

        DocumentsAdapter(@NonNull List<Document> documents, @NonNull DocumentActionListener listener) {
            this.documents = documents;
            this.listener = listener;
            setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((DocumentItemHolder) holder).setItem(documents.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DocumentViewHolder(parent.getContext(), listener);
        }

        @Override
        public final int getItemCount() {
            return documents.size();
        }

        @Override
        public final int getImageCountForItem(int position) {
            return 1;
        }

        public final void removeDocument(Document document) {
            // indexOf relies on Document equality. A document that is not in the list, such as one
            // already removed, makes this a no-op.
            int index = documents.indexOf(document);
            if (index < 0) {
                return;
            }
            documents.remove(index);
            // Notifying only that position lets the list animate the single removal instead of
            // rebinding every row.
            notifyItemRemoved(index);
        }

        @Override
        public long getItemId(int position) {
            return documents.get(position).id;
        }

        @Override
        public String getImageURL(int position, int image) {
            return documents.get(position).previewUrl;
        }

    }

    /**
     * Row holder that forwards taps and long presses on its row, with the bound document, to the
     * listener.
     */
    public static final class DocumentViewHolder extends DocumentItemHolder {

        private final DocumentActionListener listener;

        public DocumentViewHolder(@NonNull Context context, @NonNull DocumentActionListener listener) {
            super(context);
            this.listener = listener;
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                listener.onDocumentClick((Document) item);
            }
        };

        private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View p1) {
                return listener.onDocumentLongClick((Document) item);
            }
        };

        @Override
        protected final void bindInfo(TextView tv, ItemInfo info) {
            super.bindInfo(tv, (Document) info);
            // With no preview URL the thumbnail is made invisible rather than gone, so it keeps
            // its space and rows share one layout.
            if (TextUtils.isEmpty(((Document) getItem()).previewUrl)) {
                thumbView.setVisibility(View.INVISIBLE);
            } else {
                thumbView.setVisibility(View.VISIBLE);
                thumbView.load(((Document) getItem()).previewUrl);
            }
        }

    }

}
