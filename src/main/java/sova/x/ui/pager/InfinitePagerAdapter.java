package sova.x.ui.pager;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a PagerAdapter so that its pages repeat without end: position p shows real page
 * p % getRealCount(). With one page or none it is the plain adapter. Changes of the wrapped
 * adapter are handed on to this one.
 */
public class InfinitePagerAdapter extends PagerAdapter {
	private static final int LOOPS = 1000;
	private final PagerAdapter adapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				InfinitePagerAdapter.super.notifyDataSetChanged();
			}
		});
	}

	public int getRealCount() {
		return adapter.getCount();
	}

	@Override
	public int getCount() {
		int count = getRealCount();
		return count > 1 ? count * LOOPS : count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return adapter.instantiateItem(container, position % getRealCount());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		int count = getRealCount();
		adapter.destroyItem(container, count > 0 ? position % count : position, object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return adapter.getPageTitle(position % getRealCount());
	}
}
