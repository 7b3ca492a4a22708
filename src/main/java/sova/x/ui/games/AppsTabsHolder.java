/*
 * A list row that pages sideways through app catalog tabs, one tab per genre plus a
 * downloaded-games tab when genre is null. bind takes one adapter from each AppsTab and gives them
 * to SubPagerOfList. On change, the parent list scrolls to this row. Each tab builds an
 * AppsPageAdapter and an AppCatalogLoader once, both starting from its apps list. Near a page's
 * end the adapter calls the tab's onAppSelected, which runs loadMore; the loader's callback swaps
 * the list in the tab and the adapter. The adapter also serves as AppListSource for its rows, so a
 * tap opens the game card with that page's current list.
 */
package sova.x.ui.games;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.vk.dto.games.GameGenre;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;
import sova.x.api.apps.AppCatalogLoader;
import sova.x.data.ApiApplication;
import sova.x.data.CatalogInfo;
import sova.ui.holder.BaseHolder;
import sova.x.ui.holders.LoaderHolder;
import sova.ui.widget.SubPagerOfList;
import sova.ui.widget.ListContainer.ListAdapter2;

public final class AppsTabsHolder extends BaseHolder {
	@NonNull
	private final String genreTitle;
	private SubPagerOfList pager;

	public AppsTabsHolder(@NonNull ViewGroup root, @NonNull String genreTitle) {
		super(R.layout.apps_genre_tabs, root);
		this.genreTitle = genreTitle;
		pager = (SubPagerOfList) findView(R.id.pager);
	}

	@Override
	public final void bind(Object o) {
		final SubPagerOfList.ArrayListWithIndex tabs = (SubPagerOfList.ArrayListWithIndex) o;
		List<ListAdapter2> adapters = new ArrayList<>();
		for (AppsTab tab : (SubPagerOfList.ArrayListWithIndex<AppsTab>) tabs) {
			adapters.add(tab.getAdapter(itemView.getContext(), genreTitle));
		}
		pager.setAdapters(adapters, R.dimen.app_item_height, null, new SubPagerOfList.Callback() {
			// scrollToPosition only brings tabs.index into view. Unlike a scroll with a zero
			// offset, it does not pin the row to the top.
			@Override
			public final void onChanged() {
				((RecyclerView) getParent2()).scrollToPosition(tabs.index);
			}
		});
	}

	/**
	 * Holds one genre tab's apps, its page adapter and its loader. It also serves as the adapter's
	 * listener, where onAppSelected asks for the next page.
	 */
	public static final class AppsTab implements AppsBlockHolder.AppsBlockListener {
		public AppsPageAdapter adapter;
		private AppCatalogLoader loader = null;
		@Nullable
		public final GameGenre genre;
		public ArrayList<ApiApplication> apps;

		public AppsTab(@Nullable GameGenre genre, @NonNull ArrayList<ApiApplication> apps) {
			super();
			this.genre = genre;
			this.apps = apps;
		}

		public final AppsPageAdapter getAdapter(@NonNull final Context ctx, @NonNull String parentTitle) {
			// The adapter and loader are built only once. Later calls reuse them and ignore the
			// new ctx and parentTitle.
			if (adapter == null) {
				final String title;
				// A null genre means the downloaded-games tab. Its title comes from a string
				// resource, and its CatalogInfo is built from that title instead of from a genre.
				if (genre == null) {
					title = ctx.getString(R.string.games_downloaded);
				} else {
					title = genre.name;
				}
				adapter = new AppsPageAdapter(apps, title, ctx, true, this, parentTitle);
				loader = new AppCatalogLoader(apps, genre == null ? new CatalogInfo(title) : new CatalogInfo(genre), false) {
					@Override
					public final void onAppsLoaded(ArrayList<ApiApplication> res, boolean hasMore) {
						// Both the tab and the adapter switch to the loaded list, so rows and
						// later binds share it.
						AppsPageAdapter current = AppsTab.this.adapter;
						AppsTab.this.apps = res;
						current.setApps(res, hasMore);
					}
				};
			}

			return adapter;
		}

		@Override
		public final void onAppSelected(int position) {
			// The position is ignored. Any call asks for more apps once the loader exists, which
			// is after getAdapter has run.
			if (loader != null) {
				loader.loadMore();
			}
		}
	}

	/**
	 * One page of the genre pager. It holds app rows and, while more may load, a loading footer at
	 * the end.
	 */
	private static final class AppsPageAdapter extends ListAdapter2 implements AppItemHolder.AppListSource {
		private boolean hasMore = false;
		private ArrayList<ApiApplication> apps;
		private final String title;
		private final Context context;
		@NonNull
		private final AppsBlockHolder.AppsBlockListener listener;
		@NonNull
		private final String parentTitle;

		public AppsPageAdapter(@NonNull ArrayList<ApiApplication> apps, @Nullable String title, @NonNull Context context, boolean hasMore, @NonNull AppsBlockHolder.AppsBlockListener listener, @NonNull String parentTitle) {
			super();
			this.hasMore = true;
			this.apps = apps;
			this.title = title;
			this.context = context;
			this.listener = listener;
			this.parentTitle = parentTitle;
		}

		public final void setApps(@NonNull ArrayList<ApiApplication> apps, boolean hasMore) {
			this.apps = apps;
			this.hasMore = hasMore;
			notifyDataSetChanged();
		}

		@Override
		public final ArrayList<ApiApplication> getApps() {
			return apps;
		}

		@Override
		public final String getTitle() {
			return title;
		}

		// type 1 is the loading footer after the last app
		@Override
		public final int getItemViewType(int position) {
			// With hasMore true and 3 apps, positions 0 to 2 give 0 and position 3 gives 1. With
			// hasMore false, every position is 0.
			return hasMore ? (position < apps.size() ? 0 : 1) : 0;
		}

		@NonNull
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
			switch (viewType) {
				case 0:
					// The adapter passes itself as the row's AppListSource, so a tap indexes into
					// this page's current apps.
					AppItemHolder holder = new AppItemHolder(this, context, parentTitle);
					holder.itemView.setClickable(true);
					holder.itemView.setOnClickListener(holder);
					holder.itemView.setBackgroundResource(R.drawable.highlight);
					return holder;
				default:
					return new LoaderHolder(parent);
			}
		}

		@Override
		public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// The footer row has nothing to bind.
			if (getItemViewType(position) == 0) {
				AppItemHolder appHolder = (AppItemHolder) holder;
				ApiApplication o = apps.get(position);
				appHolder.setItem(o);
			}

		}

		@Override
		public final int getItemCount() {
			// 3 apps with hasMore give 4 rows, the last being the footer.
			return hasMore ? apps.size() + 1 : apps.size();
		}

		// asks for the next page once the end of the list comes close
		@Override
		public final void onRangeVisible(int firstVisible, int visibleCount, int totalCount) {
			// With totalCount 30, firstVisible 22 and visibleCount 5, 27 >= 27 triggers a load
			// through onAppSelected(0). Each qualifying scroll callback calls it again.
			if (visibleCount + firstVisible >= totalCount - 3) {
				listener.onAppSelected(0);
			}
		}
	}
}
