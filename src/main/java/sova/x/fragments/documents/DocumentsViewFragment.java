/*
 * Shows an owner's documents as tabs, one per document type returned by a single
 * ExecuteDocumentsRequest, and lets the owner add documents through a photo picker or a file
 * picker. doLoadData caches the full list under "userDocs" off the main thread, then onDocsLoaded
 * builds the tabs on the main thread and keeps them in typedFragments. Two broadcast receivers are
 * registered in onCreate and unregistered in onDestroy. They patch that cached list, then reload
 * or scroll the affected tabs when an upload ends or a document is deleted. Picked files come back
 * through onActivityResult and are queued as upload tasks, and every subscription shares one
 * CompositeDisposable that onDestroyView clears.
 */
package sova.x.fragments.documents;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vk.attachpicker.PhotoVideoAttachActivity;
import com.vk.common.VkPaginationList;
import com.vk.common.cache.CacheManager;
import com.vk.core.drawable.TintedDrawable;
import com.vk.core.util.AppContextHolder;
import com.vk.documents.SearchDocumentsListFragment;
import com.vk.documents.TypedDocumentsListFragment;
import com.vk.stats.AppUseTime;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.ViewUtils;
import sova.api.APIException;
import sova.api.Document;
import sova.api.execute.ExecuteDocumentsRequest;
import sova.x.attachments.DocumentAttachment;
import sova.x.attachments.PendingDocumentAttachment;
import sova.x.auth.AuthSession;
import sova.x.fragments.VkTabbedLoaderFragment;
import sova.x.fragments.utils.FilePickerFragment;
import sova.x.ui.ListDialog;
import sova.x.upload.DocumentUploadTask;
import sova.x.upload.UploadManager;

public class DocumentsViewFragment extends VkTabbedLoaderFragment {
    /**
     * Decides in onCreateOptionsMenu whether the documents menu is inflated; set only through
     * setDocsEnabled.
     */
    private boolean hasAddMenu = false;
    /**
     * Tabs from the last successful load; null before loading and after onDestroyView, and both
     * receivers skip tab updates while it is null.
     */
    private List<TypedDocumentsListFragment> typedFragments = null;

    /**
     * Builds one tab per response item, in response order, giving each tab its own pagination
     * list.
     */
    private final Consumer<ExecuteDocumentsRequest.ExecuteDocsResponse> onDocsLoaded =
            new Consumer<ExecuteDocumentsRequest.ExecuteDocsResponse>() {
                @Override
                public void accept(ExecuteDocumentsRequest.ExecuteDocsResponse response) throws Exception {

                    // Make fragments
                    final ArrayList<TypedDocumentsListFragment> fragments = new ArrayList<>();
                    final List<String> titles = new ArrayList<>();
                    for (int i = 0; i < response.items.size(); i++) {
                        // Type and it's count
                        final ExecuteDocumentsRequest.ExecuteDocsItem item = response.items.get(i);
                        // A typeId of -1 marks the tab holding all documents, whose count comes
                        // from the whole list rather than from the item.
                        final int total_count = item.typeId == -1 ? response.docs.getCount() : item.count;

                        // Full list or filter
                        final VkPaginationList<Document> items;
                        if (item.typeId != -1) {
                            // Typed tabs get only the already fetched documents of their type. For
                            // example, if item.count is 10 but 4 matching documents were fetched,
                            // has_more is true, so the tab can page in the other 6.
                            final ArrayList<Document> fragmentList = new ArrayList<>(total_count);
                            for (Document document : response.docs.getItems())
                                if (document.type == item.typeId)
                                    fragmentList.add(document);
                            final boolean has_more = fragmentList.size() < total_count;
                            items = new VkPaginationList<>(fragmentList, total_count, has_more);
                        } else items = response.docs;

                        // Add fragment
                        final TypedDocumentsListFragment fragment = TypedDocumentsListFragment.newInstance(ownerId, item.typeId, items);
                        fragments.add(fragment);
                        titles.add(item.title);
                    }

                    // Set enabled add button
                    setDocsEnabled(response.docsEnabled);

                    // Setup viewpager and redraw layout
                    setTabs(typedFragments = fragments, titles);
                    dataLoaded();
                    // Rebuilds the menu after dataLoaded, so the search item's visibility reflects
                    // the loaded state.
                    invalidateOptionsMenu();
                }
            };

    /**
     * Runs in doOnNext before observeOn, so the whole list is cached under "userDocs" before the
     * tabs are built on the main thread.
     */
    private final Consumer<ExecuteDocumentsRequest.ExecuteDocsResponse> onLoadStats =
            new Consumer<ExecuteDocumentsRequest.ExecuteDocsResponse>() {
                @Override
                public void accept(ExecuteDocumentsRequest.ExecuteDocsResponse response) throws Exception {
                    // "userDocs" is the same key both receivers read and rewrite.
                    CacheManager.INSTANCE.put("userDocs", response.docs);
                }
            };

    private final Consumer<Throwable> onLoadError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            // API errors pass their response to onError; every failure shows the error view.
            if (throwable instanceof APIException)
                DocumentsViewFragment.this.onError(((APIException)throwable).errorResponse);
            ViewUtils.setVisibility(errorView, View.VISIBLE);
            ViewUtils.setVisibility(progressView, View.GONE);
        }
    };

    /**
     * Поле для обновления документов.
     * На вкладке все документы обновляем весь список, на вкладке по типу обновляем только конкретную вкладку.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two upload actions in the filter from onCreate reach this receiver; any
            // other action does nothing.
            if ("com.vkontakte.android.UPLOAD_DONE".equals(intent.getAction())) {
                // Ищем уже загруженные фрагметны
                final List<TypedDocumentsListFragment> fragments = typedFragments;
                if (fragments == null) return;

                // Получаем загруженный документ из интента
                final Parcelable result = intent.getParcelableExtra("result");
                // Results that are not a DocumentAttachment are ignored, so neither the cache nor
                // the tabs change.
                if (!(result instanceof DocumentAttachment)) return;
                final DocumentAttachment attachment = (DocumentAttachment) result;
                final Document doc = attachment.toDocument();

                // Вставляем новый документ в список
                final Disposable task = CacheManager.<VkPaginationList<Document>>get("userDocs", true)
                        .flatMapIterable(lists -> lists)
                        .subscribe(new Consumer<VkPaginationList<Document>>() {
                            @Override
                            public void accept(VkPaginationList<Document> list) throws Exception {
                                list.getItems().add(0, doc);
                                final int total_count = list.getCount() + 1;
                                final VkPaginationList<Document> newList =
                                        new VkPaginationList<>(list.getItems(), total_count, list.getHasMore());
                                CacheManager.INSTANCE.put("userDocs", newList);
                            }
                        }, com.vk.core.util.RxUtils.defaultErrorLogger());
                // Added to the shared container so onDestroyView can cancel the cache update.
                disposables.add(task);

                // Обновляем загруженные вкладки
                for (TypedDocumentsListFragment fragment : fragments) {
                    // The all-documents tab (-1) is always reloaded, while a typed tab reloads
                    // only when its type equals the upload's type. For example, type 3 reloads the
                    // all tab and the type-3 tab.
                    if (fragment.getTypeId() != -1) {
                        if (fragment.getTypeId() != attachment.type) continue;
                    }
                    fragment.reload();
                }
            } else if ("com.vkontakte.android.UPLOAD_FAILED".equals(intent.getAction()))
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Обрабатываем удаление документа
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            // Deleted document id
            final int documentId = intent.getIntExtra("id", 0);

            // Remove document from cached list
            final Disposable task = CacheManager.<VkPaginationList<Document>>get("userDocs", true)
                        .flatMapIterable(lists -> lists)
                    .subscribe(new Consumer<VkPaginationList<Document>>() {
                        @Override
                        public void accept(VkPaginationList<Document> list) throws Exception {
                            boolean found = false;
                            for (int i = 0; i != list.getItems().size(); ++i) {
                                if (documentId != list.getItems().get(i).id) continue;
                                list.getItems().remove(i);
                                found = true;
                                break;
                            }
                            // Without a match nothing is written back, so the count is not
                            // decremented twice for one id.
                            if (!found) return;
                            final VkPaginationList<Document> newList =
                                    new VkPaginationList<>(list.getItems(), list.getCount() - 1, list.getHasMore());
                            CacheManager.INSTANCE.put("userDocs", newList);
                        }
                    }, com.vk.core.util.RxUtils.defaultErrorLogger());
            disposables.add(task);

            /***************************************************************************************
             * Вкладки без данных перезагружаем, в остальных подходящих по типу проскролливаем
             * к данному документу.
             **************************************************************************************/
            final List<TypedDocumentsListFragment> fragments = typedFragments;
            // The cache update above runs for any action this receiver gets, but tab updates need
            // the DELETED action and tabs that already exist.
            if (!"com.vk.documents.DELETED".equals(intent.getAction()) || fragments == null)
                return;

            // A missing "type" extra gives -1, which matches no typed tab, so only unloaded tabs
            // and the all tab react.
            final int documentTypeId = intent.getIntExtra("type", -1);
            for (TypedDocumentsListFragment fragment : fragments) {
                if (!fragment.isDataLoaded()) {
                    fragment.reload();
                    continue;
                }
                if (fragment.getTypeId() != -1) {
                    if (fragment.getTypeId() != documentTypeId) continue;
                }
                fragment.scrollToItem(documentId);
            }
        }
    };

    /**
     * Filled in onAttach; 0 in the arguments is replaced by the signed-in user's id.
     */
    private int ownerId;
    /**
     * Created in onCreate and cleared in onDestroyView; clear keeps the container usable, so later
     * loads can add to it again.
     */
    private CompositeDisposable disposables;

    @Override
    protected final void doLoadData() {
        // The request runs, the list is cached, and only then does the result move to the main
        // thread for tab building; errors go to onLoadError.
        Disposable task = new ExecuteDocumentsRequest(ownerId).toObservable()
                .doOnNext(onLoadStats)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onDocsLoaded, onLoadError);
        disposables.add(task);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setTitle(R.string.docs);

        // Setup docs
        Bundle args = getArguments();
        ownerId = args.getInt("owner_id");
        // An absent "owner_id" reads as 0, which selects the current user; the builder omits the
        // key for that reason.
        if (ownerId == 0) ownerId = AuthSession.getCurrent().getUid();
        // Until the load answers, editing is allowed only for the signed-in user's own documents;
        // response.docsEnabled later overrides this.
        setDocsEnabled(AuthSession.isCurrentUser(ownerId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare
        disposables = new CompositeDisposable();

        // register receivers
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.vkontakte.android.UPLOAD_DONE");
        filter.addAction("com.vkontakte.android.UPLOAD_FAILED");
        // Both receivers go on the application context with a permission, so only senders holding
        // "sova.x.permission.ACCESS_DATA" can deliver. They live from onCreate to onDestroy,
        // beyond the view's lifetime.
        AppContextHolder.appContext.registerReceiver(uploadReceiver, filter, "sova.x.permission.ACCESS_DATA", null);
        AppContextHolder.appContext.registerReceiver(deleteReceiver, new IntentFilter("com.vk.documents.DELETED"), "sova.x.permission.ACCESS_DATA", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Build wrapper
        final FrameLayout wrapper = new FrameLayout(inflater.getContext());
        // The base class's view is returned inside a new FrameLayout, so the container holds the
        // wrapper, not that view.
        wrapper.addView(view);
        return wrapper;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The options menu is requested before loading starts, so onCreateOptionsMenu can reflect
        // hasAddMenu and loaded.
        setHasOptionsMenu(true);
        startLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with closeSection in onPause to time the docs section while it is in the
        // foreground.
        AppUseTime.INSTANCE.openSection(AppUseTime.Section.docs);
    }

    @Override
    public void onPause() {
        AppUseTime.INSTANCE.closeSection(AppUseTime.Section.docs);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancels pending loads and cache edits tied to the old view; clearing typedFragments
        // stops the receivers from touching its tabs.
        disposables.clear();
        typedFragments = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering is swallowed, so onDestroy still reaches super.
            AppContextHolder.appContext.unregisterReceiver(deleteReceiver);
            AppContextHolder.appContext.unregisterReceiver(uploadReceiver);
        } catch (Exception ignored) {}

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored.
        if (resultCode != Activity.RESULT_OK) return;

        final ArrayList<PendingDocumentAttachment> files = new ArrayList<>();
        // 101 is the photo picker's request code and 102 the file picker's, matching the codes
        // passed to startActivityForResult below.
        if (requestCode == 101) {

            final Bundle res = data.getBundleExtra("result_attachments");
            if (res == null) return;

            final ArrayList<Uri> selectedPhotos = res.getParcelableArrayList("result_files");
            if (selectedPhotos == null) return;

            for (Uri uri : selectedPhotos) {
                // Only file and content URIs become attachments; other schemes are skipped.
                if (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) continue;
                final int size = (int) new File(uri.getPath()).length();
                // The extension is the last dot-separated piece of the name, e.g. "scan.final.pdf"
                // gives "pdf". A name without a dot gives the whole name.
                final String[] e = uri.getLastPathSegment().split("\\.");
                files.add(new PendingDocumentAttachment(uri.getLastPathSegment(), uri.toString(), size, uri.toString(), 0, UploadManager.nextId(), e[e.length - 1]));
            }

        } else if (requestCode == 102)
            for (Parcelable parcelable : data.getParcelableArrayListExtra("files"))
                files.add((PendingDocumentAttachment) parcelable);

        if (!files.isEmpty()) {
            for (PendingDocumentAttachment f : files) {
                // Each picked file gets its own upload task for this owner. Its notification, when
                // tapped, opens the docs link for ownerId.
                DocumentUploadTask task = new DocumentUploadTask(getActivity(), f.url, ownerId, false, true);
                task.setNotificationInfo(getString(R.string.doc_upload_ok), getString(R.string.doc_upload_ok_long), PendingIntent.getActivity(getActivity(), 0,
                        new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/docs" + ownerId)), 0));
                UploadManager.enqueue(getActivity(), task);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item comes from the same menu resource, so it exists only when the add menu
        // was inflated; findItem may then return null.
        if (hasAddMenu) inflater.inflate(R.menu.documents, menu);
        if (loaded) {
            final MenuItem item = menu.findItem(R.id.documents_search);
            if (item != null) item.setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.documents_add: {
                final TintedDrawable gallery = new TintedDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_gallery_24), ContextCompat.getColor(getContext(), R.color.accent_blue));
                final TintedDrawable upload = new TintedDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_upload_24), ContextCompat.getColor(getContext(), R.color.accent_blue));

                final List<ListDialog.ListItem> items = new ArrayList<>();
                items.add(new ListDialog.ListItem(0, R.string.add_doc_photo, gallery));
                items.add(new ListDialog.ListItem(1, R.string.add_doc_file, upload));

                // The dialog is anchored top-end with a 16dp offset and a 282dp width. The ids 0
                // and 1 given to the items select the switch cases below.
                ListDialog.showListDialog(getContext(), items, Gravity.TOP | Gravity.END, Dimens.dp(16.0f), Dimens.dp(282f),
                        null, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch ((int) id) {
                                    case 0:
                                        final Intent intent = new Intent(getActivity(), PhotoVideoAttachActivity.class);
                                        // Allows up to 100 picked items; results come back with
                                        // request code 101.
                                        intent.putExtra("selection_limit", 100);
                                        intent.putExtra("prevent_styling", true);
                                        intent.putExtra("media_type", 111);
                                        startActivityForResult(intent, 101);
                                    break;
                                    case 1:
                                        // The file picker limits files to 200 MiB, i.e.
                                        // 209,715,200 bytes, and answers with request code 102.
                                        new FilePickerFragment.Builder().setMaxFileSize(200L * 1024L * 1024L).startForResult(DocumentsViewFragment.this, 102);
                                    break;
                                }
                            }
                        }, null);
            }
            // Both menu actions report the item as handled once the dialog is shown.
            return true;
            case R.id.documents_search:
                // Search runs in its own screen, restricted to this fragment's owner.
                new SearchDocumentsListFragment.OwnerBuilder().setOwnerId(ownerId).startNow(getContext());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {}

    /**
     * Показываем редактирование документов
     */
    private void setDocsEnabled(boolean docsEnabled) {
        // Each change rebuilds the menu so the add item appears or disappears at once.
        hasAddMenu = docsEnabled;
        invalidateOptionsMenu();
    }
}
