/*
 * A list row that pages sideways through document tabs. bind receives an ArrayListWithIndex of
 * DocumentsTab, takes one adapter from each tab and hands them all to SubPagerOfList. When a page
 * changes, the callback scrolls the parent list back to this row. Each tab builds a page adapter
 * and a DocumentsLoader once, and both start from the tab's documents list. Near the end of a page
 * the adapter calls the tab's refresh, which runs loadMore; the loader's callback then replaces
 * the list in both the tab and the adapter. Tapping a document ends the hosting activity with that
 * document as its result.
 */
package sova.x.ui.documents;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;
import sova.api.Document;
import sova.api.ItemInfo;
import sova.x.api.d.DocumentsLoader;
import sova.api.execute.ExecuteDocumentsRequest;
import sova.x.attachments.DocumentAttachment;
import sova.ui.holder.BaseHolder;
import sova.x.ui.holders.LoaderHolder;
import sova.ui.widget.SubPagerOfList;
import sova.ui.widget.ListContainer.ListAdapter2;
import sova.app.utils.ActivityUtils;

public final class DocumentTabsHolder extends BaseHolder {
	private SubPagerOfList pager = (SubPagerOfList) findView(R.id.pager);

	public DocumentTabsHolder(@NonNull ViewGroup root) {
		super(R.layout.apps_genre_tabs, root);
	}

	@Override
	public final void bind(Object o) {
		final SubPagerOfList.ArrayListWithIndex tabs = (SubPagerOfList.ArrayListWithIndex) o;
		List<ListAdapter2> adapters = new ArrayList<>();
		for (DocumentsTab tab : (SubPagerOfList.ArrayListWithIndex<DocumentsTab>) tabs)
			adapters.add(tab.getAdapter(itemView.getContext()));
		// The document row height resource is passed as the page item height, and onChanged runs
		// whenever SubPagerOfList reports a change.
		pager.setAdapters(adapters, R.dimen.doc_item_height, null, new SubPagerOfList.Callback() {
			// This pins the item at tabs.index flush with the top of the parent. The parent must
			// be a RecyclerView with a LinearLayoutManager, or the casts throw.
			@Override
			public final void onChanged() {
				((LinearLayoutManager) ((RecyclerView) getParent2()).getLayoutManager()).scrollToPositionWithOffset(tabs.index, 0);
			}
		});
	}

	/**
	 * One page of the tab pager. It holds document rows and, while more may load, a loading footer
	 * at the end.
	 */
	private static final class DocumentsPageAdapter extends ListAdapter2 {
		private boolean hasMore = false;
		private ArrayList<Document> documents;
		private final String title;
		private final Context context;
		@NonNull
		private final DocumentsTab owner;

		public DocumentsPageAdapter(@NonNull ArrayList<Document> documents, @Nullable String title, @NonNull Context context, boolean hasMore, @NonNull DocumentsTab owner) {
			super();
			this.hasMore = true;
			this.documents = documents;
			this.title = title;
			this.context = context;
			this.owner = owner;
		}

		/**
		 * This swaps in a new list reference and redraws every row, so footer visibility follows
		 * the new hasMore.
		 */
		public final void setDocuments(@NonNull ArrayList<Document> documents, boolean hasMore) {
			this.documents = documents;
			this.hasMore = hasMore;
			this.notifyDataSetChanged();
		}

		@Override
		public final String getTitle() {
			return title;
		}

		// type 1 is the loading footer after the last document
		@Override
		public final int getItemViewType(int position) {
			// With hasMore true and 5 documents, positions 0 to 4 give 0 and position 5 gives 1.
			// With hasMore false, every position is 0.
			return hasMore ? (position < documents.size() ? 0 : 1) : 0;
		}

		@NonNull
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			switch (viewType) {
				case 0: {
					// This anonymous row adds a thumbnail and makes a tap return the document to
					// the caller.
					DocumentItemHolder holder = new DocumentItemHolder(context) {
						@Override
						protected final void bindInfo(TextView info, ItemInfo item) {
							super.bindInfo(info, (Document) item);
							// INVISIBLE, unlike GONE, keeps the thumbnail's space in the layout
							// when there is no preview URL.
							if (TextUtils.isEmpty((((Document) this.getItem()).previewUrl))) {
								thumbView.setVisibility(View.INVISIBLE);
							} else {
								thumbView.setVisibility(View.VISIBLE);
								thumbView.load((((Document) this.getItem()).previewUrl));
							}
						}

						@Override
						public final void onClick() {
							// The chosen document is wrapped in a one-element DocumentAttachment
							// list under the "documents" extra. -1 is Activity.RESULT_OK, and the
							// activity is finished straight after.
							ArrayList<DocumentAttachment> selected = new ArrayList();
							selected.add(new DocumentAttachment((Document) this.getItem()));
							Intent data = new Intent();
							data.putExtra("documents", selected);
							ActivityUtils.getActivity(itemView.getContext()).setResult(-1, data);
							ActivityUtils.getActivity(itemView.getContext()).finish();
						}
					};
					holder.itemView.setClickable(true);
					// The holder is its own click listener. DocumentItemHolder.onClick(View)
					// forwards to the onClick() above.
					holder.itemView.setOnClickListener(holder);
					holder.itemView.setBackgroundResource(R.drawable.highlight);
					return holder;
				}
				default:
					// Any other view type, which is 1 in practice, gets the loading footer.
					return new LoaderHolder(parent);
			}
		}

		@Override
		public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// The footer row has no document, so only type 0 rows get an item.
			if (getItemViewType(position) == 0) {
				DocumentItemHolder doc = (DocumentItemHolder) holder;
				doc.setItem(documents.get(position));
			}

		}

		@Override
		public final int getItemCount() {
			// 5 documents with hasMore give 6 rows, the sixth being the footer.
			return hasMore ? documents.size() + 1 : documents.size();
		}

		// asks for the next page once the end of the list comes close
		@Override
		public final void onRangeVisible(int firstVisible, int visibleCount, int totalCount) {
			// For example, with totalCount 20, firstVisible 14 and visibleCount 3, 17 >= 17
			// triggers a load. Any scroll callback that meets this test calls refresh again.
			if (visibleCount + firstVisible >= totalCount - 3) {
				owner.refresh();
			}
		}
	}

	/**
	 * Holds one tab's state: its documents list, its lazily built page adapter and the loader that
	 * fills both.
	 */
	public static final class DocumentsTab {
		public DocumentsPageAdapter adapter;
		private DocumentsLoader adapterRef = null;
		@NonNull
		public final ExecuteDocumentsRequest.ExecuteDocsItem request;
		public ArrayList<Document> documents;
		public final int ownerId;

		public DocumentsTab(@NonNull ExecuteDocumentsRequest.ExecuteDocsItem request, @Nullable ArrayList<Document> documents, int ownerId) {
			this.request = request;
			// A null list becomes an empty one, so the adapter and the loader both receive a
			// non-null list.
			this.documents = documents == null ? new ArrayList<>() : documents;
			this.ownerId = ownerId;
		}

		public final DocumentsPageAdapter getAdapter(@NonNull final Context ctx) {
			// The adapter and loader are built only on the first call. Later calls return the same
			// adapter, and the ctx of those later calls is ignored.
			if (adapter == null) {
				adapter = new DocumentsPageAdapter(documents, request.title, ctx, true, this);
				adapterRef = new DocumentsLoader(documents, request.typeId, ownerId) {
					@Override
					public final void onDocumentsLoaded(ArrayList<Document> res, boolean hasMore) {
						// Both the tab and the adapter switch to the loaded list, so a later
						// getAdapter or bind sees the same data.
						DocumentsPageAdapter current = DocumentsTab.this.adapter;
						DocumentsTab.this.documents = res;
						current.setDocuments(res, hasMore);
					}
				};
			}

			return adapter;
		}

		public final void refresh() {
			// Before getAdapter has run there is no loader, so refresh does nothing.
			if (adapterRef != null) {
				adapterRef.loadMore();
			}

		}
	}
}
