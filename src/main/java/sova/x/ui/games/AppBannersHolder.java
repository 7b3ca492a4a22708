/*
 * A row of app banners shown in an endlessly wrapping pager. The inner BannersAdapter makes one
 * page per ApiApplication from the list given to bind, and that adapter is wrapped in
 * InfinitePagerAdapter. Tapping a banner opens GameCardActivity with the parent title, the source
 * "banner", the whole list and the tapped app's position in it. getPager lets callers reach the
 * pager itself.
 */
package sova.x.ui.games;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;

import sova.x.GameCardActivity;
import sova.x.R;
import sova.x.data.ApiApplication;
import sova.ui.holder.BaseHolder;
import sova.x.ui.pager.InfinitePagerAdapter;
import sova.ui.widget.ViewPagerInfinite;

public final class AppBannersHolder extends BaseHolder {
	@NonNull
	private final String parentTitle;
	private final ViewPagerInfinite bannerPager;
	private final AppBannersHolder.BannersAdapter adapter;

	public AppBannersHolder(@NonNull Context ctx, @NonNull String parentTitle) {
		super(R.layout.apps_banners, ctx);
		this.parentTitle = parentTitle;
		bannerPager = (ViewPagerInfinite) findView(R.id.pager);
		// Keeps two pages on each side of the current one built.
		bannerPager.setOffscreenPageLimit(2);
		adapter = new BannersAdapter(this);
		bannerPager.setAdapter(new InfinitePagerAdapter(adapter));
	}

	@Override
	public final void bind(Object o) {
		ArrayList banners = (ArrayList) o;
		adapter.setApps(banners);
	}

	public final ViewPagerInfinite getPager() {
		return bannerPager;
	}

	/**
	 * A non-static inner class, so page click listeners can read the outer holder's parentTitle.
	 */
	private final class BannersAdapter extends PagerAdapter {
		private ArrayList<ApiApplication> apps = new ArrayList();
		@NonNull
		private final BaseHolder holder;

		public BannersAdapter(@NonNull BaseHolder holder) {
			super();
			this.holder = holder;
		}

		public final void setApps(ArrayList<ApiApplication> apps) {
			this.apps = apps;
			this.notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return apps.size();
		}

		@Override
		public final boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// instantiateItem returns the page view itself as the key, so the check is an identity
			// comparison.
			return view == object;
		}

		@NonNull
		@Override
		public final Object instantiateItem(@NonNull ViewGroup container, int position) {
			View item = LayoutInflater.from(container.getContext()).inflate(R.layout.apps_banners_item, container, false);
			VKImageView image = (VKImageView) item.findViewById(R.id.image);
			final ApiApplication imageUrl = apps.get(position);
			image.load(imageUrl.bannerUrl);
			container.addView(item);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The position is found at tap time with indexOf in the adapter's current
					// list. If that list was replaced and no longer holds this app, the index is
					// -1.
					GameCardActivity.openFromList(v.getContext(), parentTitle, "banner", apps, BannersAdapter.this.apps.indexOf(imageUrl));
				}
			});
			return item;
		}

		@Override
		public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// This undoes the addView in instantiateItem.
			container.removeView((View) object);
		}
	}
}
