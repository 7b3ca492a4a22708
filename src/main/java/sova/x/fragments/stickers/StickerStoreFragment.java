/*
 * Shows a sticker store screen with an auto-scrolling banner pager, an optional notification and a
 * tabbed pager holding one StoreTabFragment per catalog section. onActivityCreated either requests
 * the catalog or rebuilds from one it already holds. On success, doLoadData picks the "new"
 * section as the start tab and calls dataLoaded to build the tabs, then fetches every other
 * section one by one and hands each result to the tabs. The tabs report their scroll through
 * setHeaderOffset, which slides banners, notification and tab strip up together. computeTabsOffset
 * gives each tab a top padding equal to that header's height.
 */
package sova.x.fragments.stickers;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vk.common.view.UserNotificationView;
import com.vk.core.ui.Font;
import com.vk.core.util.Screen;
import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.Navigator;
import com.vk.stickers.StickerCache;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.LoaderFragment;

import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.ViewUtils;
import sova.api.ApiConfig;
import sova.api.SimpleCallback;
import sova.api.store.StoreGetCatalog;
import sova.api.store.StoreGetSection;
import sova.x.auth.AuthSession;
import sova.x.ui.pager.InfinitePagerAdapter;
import sova.ui.widget.PagerSlidingTabStripBase;
import sova.ui.widget.ViewPagerInfinite;

public class StickerStoreFragment extends LoaderFragment {

	private ViewPagerInfinite bannersPager;
	private PagerSlidingTabStripBase tabs;
	private View tabsWrap;
	private View notificationContainer;
	private UserNotificationView notificationView;
	private ViewPager pager;

	/**
	 * Wrapped for endless banner paging; its page count comes from catalog.banners, so it shows
	 * nothing until a catalog is present.
	 */
	private PagerAdapter bannerAdapter = new InfinitePagerAdapter(new BannerPagerAdapter());
	private List<Fragment> tabFragments;
	/**
	 * Null until the first successful request; its sections list is edited in place as single
	 * sections arrive.
	 */
	private StoreGetCatalog.Result catalog;
	private int bannerHeight;
	/**
	 * Sections still to fetch, in catalog order; the head is the one being requested.
	 */
	private List<StoreGetSection.Section> pendingItems;
	private String ref;
	/**
	 * -1 means no pending jump; otherwise the index of the "new" section, used once by dataLoaded.
	 */
	private int initialTab = -1;

	public StickerStoreFragment() {
		setWindowLayout(R.layout.window_content_layout);
	}

	@Override
	public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sticker_store_fragment, container, false);
		bannersPager = (ViewPagerInfinite) root.findViewById(R.id.banners);
		tabs = (PagerSlidingTabStripBase) root.findViewById(R.id.tabs);
		tabs.setAutoExpand(false);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Needs a loaded catalog and a tab to the right. The last tab has no neighbour to
				// blend with. Indexes match because dataLoaded() builds exactly one tab fragment per
				// section.
				if (catalog != null && catalog.sections.size() > position + 1) {
					StoreTabFragment cur = (StoreTabFragment) tabFragments.get(position);
					StoreTabFragment next = (StoreTabFragment) tabFragments.get(position + 1);
					int stickyCur = cur.getScrollOffset();
					int stickyNext = next.getScrollOffset();
					// Interpolates the header between the two tabs' offsets, e.g. -100 and -40 at
					// offset 0.5 gives -70; a null initiator makes setHeaderOffset skip its
					// current-page check.
					setHeaderOffset(null, Math.round(stickyCur + (stickyNext - stickyCur) * positionOffset));
				}
			}

			@Override
			public final void onPageScrollStateChanged(int state) {
			}

			@Override
			public final void onPageSelected(int position) {
			}
		});
		tabsWrap = root.findViewById(R.id.tabs_wrap);
		notificationContainer = root.findViewById(R.id.fl_notification_container);
		notificationView = (UserNotificationView) notificationContainer.findViewById(R.id.notification);
		notificationView.setOnHideCallback(new Function1() {
			@Override
			public final Object invoke(Object o) {
				notificationView.setNotification(null);
				notificationView.setVisibility(View.GONE);
				// Needed because computeTabsOffset adds the notification height only while the
				// view is visible.
				updateTabOffsets();
				return Unit.INSTANCE;
			}
		});

		pager = (ViewPager) root.findViewById(R.id.pager);
		pager.setOffscreenPageLimit(5);

		tabs.setTypeface(Font.Medium.getTypeface(), Typeface.NORMAL);

		// Must run before dataLoaded, since computeTabsOffset reads bannerHeight.
		updateBannerHeight();

		bannersPager.setOffscreenPageLimit(2);
		bannersPager.setAdapter(bannerAdapter);

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		StickerCache.getInstance().markSeen();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setNavigationIcon(R.drawable.ic_not_close_24);
		// The host activity must implement View.OnClickListener, or this cast throws.
		getToolbar().setNavigationOnClickListener((View.OnClickListener) getActivity());
		getToolbar().setTitle(R.string.buy_stickers);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A catalog kept from an earlier view is reused, so the tabs are rebuilt without a new
		// request.
		if (catalog == null) {
			startLoading();
		}
		else {
			dataLoaded();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Banners auto-scroll only between onResume and onPause.
		bannersPager.startAutoScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		bannersPager.stopAutoScroll();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.store, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.settings) {
			StickerManagerFragment.show(getActivity(), "store");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected final void doLoadData() {
		// 0 means no single recipient: ids [42] with own id 7 give 42, while [42, 43] or [7] give
		// 0.
		int giftUserId = 0;
		if(getArguments() != null) {
			ArrayList<Integer> giftUserIds = getArguments().getIntegerArrayList("giftUsersIds");
			if(giftUserIds != null && giftUserIds.size() == 1 && giftUserIds.get(0) != AuthSession.get().getUserId())
				giftUserId = giftUserIds.get(0);
			ref = getArguments().getString("ref");
		}
		loadRequest = new StoreGetCatalog(giftUserId, ref).setCallback(new SimpleCallback<StoreGetCatalog.Result>(this) {
			@Override
			public final void success(StoreGetCatalog.Result result) {
				catalog = result;
				if (StickerCache.getInstance().getNewCount() > 0) {
					StickerCache.getInstance().setNewCount(0);
				}
				// Remembers the first section whose id is "new" so dataLoaded can open on it.
				for (int i = 0; i < catalog.sections.size(); ++i) {
					if("new".equals(catalog.sections.get(i).id)) {
						initialTab = i;
						break;
					}
				}
				if(getArguments() != null) {
					ArrayList<Integer> giftUserIds = getArguments().getIntegerArrayList("giftUsersIds");
					// The catalog gets the full recipient list, even when the request used 0.
					catalog.giftInfo.userIds = giftUserIds;
				}
				// Tabs must exist first, because each later section result is pushed to
				// tabFragments.
				StickerStoreFragment.this.dataLoaded();
				pendingItems = new ArrayList<>();
				for(StoreGetSection.Section it : catalog.sections) {
					if(!it.id.equals("new"))
						pendingItems.add(it);
				}
				loadNextPendingItem();
			}
		}).exec();
	}

	@Override
	public final void dataLoaded() {
		super.dataLoaded();

		// Only the first notification is shown; a null or empty list hides the view.
		if (catalog == null || catalog.notifications == null || catalog.notifications.size() <= 0) {
			notificationView.setVisibility(View.GONE);
			notificationView.setNotification(null);
		} else {
			notificationView.setVisibility(View.VISIBLE);
			notificationView.setNotification(catalog.notifications.get(0));
		}

		// Removes the previous tab fragments before new ones are built, so stale pages do not
		// stay in the fragment manager: at once, or the new pager would take the old page (same
		// tag) back just before its removal runs, and show nothing.
		if (tabFragments != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			for (Fragment it : tabFragments) {
				transaction.remove(it);
			}
			transaction.commit();
			getFragmentManager().executePendingTransactions();
		}

		// Exactly one tab per section, in the same order, which onPageScrolled and getPageTitle
		// rely on.
		tabFragments = new ArrayList<Fragment>(catalog.sections.size());
		for (int i = 0; i < catalog.sections.size(); i++) {
			StoreTabFragment fragment = new StoreTabFragment()
					.setCatalogSection(catalog.sections.get(i))
					.setCatalog(catalog.sections.get(i));
			fragment.setTargetFragment(this, 0);
			// Computed after the notification visibility above is set, so its height is included.
			fragment.setTopPadding(computeTabsOffset());
			tabFragments.add(fragment);
		}

		pager.setAdapter(new TabPagerAdapter(tabFragments));
		tabs.setViewPager(pager);

		bannerAdapter.notifyDataSetChanged();

		// Index 0 is the pager's default page, so only later indexes need a jump; the reset stops
		// a later rebuild from jumping again.
		if(initialTab > 0) {
			pager.setCurrentItem(initialTab, false);
			initialTab = -1;
		}
	}

	// Loads the remaining sections one at a time and replaces them in the catalog and the tabs
	private void loadNextPendingItem() {
		// Stops the chain when nothing is left or the fragment is no longer added.
		if(pendingItems.isEmpty() || !isAdded())
			return;
		final StoreGetSection.Section item = pendingItems.get(0);
		StoreGetSection request = new StoreGetSection(item.id, item.title, false, ref);
		request.setCallback(new SimpleCallback<StoreGetSection.Section>() {
			@Override
			public void success(StoreGetSection.Section result) {
				pendingItems.remove(item);
				// Looks up the placeholder section object, so a catalog replaced in the meantime
				// yields -1 and is left untouched.
				int idx = catalog.sections.indexOf(item);
				if(idx >= 0)
					catalog.sections.set(idx, result);
				// Each tab is handed the loaded section to update itself.
				for(Fragment f:tabFragments) {
					if(f instanceof StoreTabFragment)
						((StoreTabFragment) f).updateCatalog(result);
				}
				// Only success starts the next request here, so sections load strictly one at a
				// time.
				loadNextPendingItem();
			}
		}).exec();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// The superclass is called only with a non-null bundle.
			super.onSaveInstanceState(outState);
		}
	}

	/** Whether the catalog is shown (the tabs reload it only then). */
	final boolean isLoaded() {
		return loaded;
	}

	final void updateTabOffsets() {
		if (tabFragments == null)
			return;
		for (Fragment it : tabFragments) {
			StoreTabFragment fragment = (StoreTabFragment) it;
			fragment.setTopPadding(computeTabsOffset());
		}
	}

	final void setHeaderOffset(Fragment initiator, int top) {
		// A tab that is not on screen cannot move the header; a null initiator comes from pager
		// scrolling.
		if (initiator == null || initiator == tabFragments.get(pager.getCurrentItem())) {
			// The header may move up by at most banners plus notification, leaving the tab strip
			// visible: with 300 px banners and no notification, -500 becomes -300, while positive
			// values pass unchanged.
			int minTop = -bannersPager.getHeight() - notificationContainer.getHeight();
			tabsWrap.setTranslationY(Math.max(top, minTop));
			notificationContainer.setTranslationY(Math.max(top, minTop));
			bannersPager.setTranslationY(Math.max(top, minTop));
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateBannerHeight();
		updateTabOffsets();
	}

	@Override
	public void onRefresh() { }

	private void updateBannerHeight() {
		// Phone portrait scales with screen width, e.g. 1080 px gives 503 px; otherwise a fixed
		// dimension is used.
		if (!Screen.isTablet(getActivity()) && Screen.isPortrait(getActivity())) {
			bannerHeight = (int) (Screen.getDisplaySize(getContext()).x * 0.466f);
		} else {
			bannerHeight = getResources().getDimensionPixelSize(R.dimen.stickers_banner_size);
		}
		bannersPager.getLayoutParams().height = bannerHeight;
		bannersPager.requestLayout();
	}

	/**
	 * Sum of banner height, tab strip, the notification if visible and 12 dp extra on tablets;
	 * every tab uses it as its top padding.
	 */
	private int computeTabsOffset() {
		int o = bannerHeight;
		o += getResources().getDimensionPixelSize(R.dimen.stickers_tabs_size);
		if (notificationView.getVisibility() == View.VISIBLE)
			o += getResources().getDimensionPixelSize(R.dimen.stickers_notifications_size);

		if (Screen.isTablet(getContext())) {
			o += Dimens.dp(12.0F);
		}

		return o;
	}

	/**
	 * Opens the store as a 652 dp wide dialog whose background colour depends on whether the
	 * device is a tablet.
	 */
	public static final class Builder extends Navigator {
		public Builder(Context ctx) {
			super(StickerStoreFragment.class, new TabletDialogActivity.DialogArgs()
					.setBackgroundColor(Screen.isTablet(ctx) ? R.color.gifts_dialog_bg : android.R.color.white)
					.setWidth(Dimens.dp(652.0F)));
		}

		public final Builder setRef(String ref) {
			args.putString("ref", ref);
			return this;
		}

		public final Builder setGiftUsersIds(List<Integer> ids) {
			// Stored under the key that doLoadData reads to choose a gift recipient.
			args.putIntegerArrayList("giftUsersIds", new ArrayList<>(ids));
			return this;
		}
	}

	private final class TabPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments;

		public TabPagerAdapter(List<Fragment> fragments) {
			// Uses the fragment's own manager, which is why dataLoaded removes old tabs from that
			// same manager.
			super(StickerStoreFragment.this.getFragmentManager());
			this.fragments = fragments;
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			// Reads the live catalog, so sections replaced by loadNextPendingItem show their
			// loaded titles.
			return catalog.sections.get(position).title;
		}

		@Override
		public final Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public final int getCount() {
			return fragments.size();
		}
	}

	private final class BannerPagerAdapter extends PagerAdapter implements View.OnClickListener {
		@Override
		public final int getCount() {
			// Shows no banners until a catalog with banners is present. dataLoaded() notifies the adapter
			// after loading.
			return catalog == null || catalog.banners == null ? 0 : catalog.banners.size();
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			View root = LayoutInflater.from(container.getContext()).inflate(R.layout.apps_banners_item, container, false);
			VKImageView image = (VKImageView) root.findViewById(R.id.image);

			StoreGetCatalog.Banner banner = catalog.banners.get(position);
			float scale = ApiConfig.environment.getDensity();
			// Debug mode picks the debug images; density above 1.5 picks the 2x variant, so 2.0
			// gives image2x and 1.5 gives image.
			image.load(ApiConfig.debugMode ? (scale > 1.5f ? banner.debugImage2x : banner.debugImage) : (scale > 1.5f ? banner.image2x : banner.image));

			container.addView(root);
			root.setOnClickListener(this);
			// The tag lets the single shared onClick find this page's banner.
			root.setTag(banner);
			return root;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public final void onClick(View v) {
			StoreGetCatalog.Banner banner = (StoreGetCatalog.Banner) v.getTag();
			// Stock items open details directly when full info is present, else by id; section
			// banners jump to the tab with that id, and do nothing if none matches.
			switch (banner.type) {
				case StockItem:
					banner.stockItem.setReferrer("store");
					if (banner.stockItem.hasFullInfo()) {
						StickersDetailsFragment.show(banner.stockItem, v.getContext());
					} else {
						StickersDetailsFragment.showById(banner.stockItem.id, banner.stockItem.getReferrer(), v.getContext());
					}
					break;
				case Section:
					for (int i = 0; i < catalog.sections.size(); ++i) {
						if (banner.section.equals(catalog.sections.get(i).id)) {
							pager.setCurrentItem(i, true);
							break;
						}
					}
					break;
			}
		}
	}
}
