/*
 * Pager adapter that builds each page view through the subclass's createPage, adds it to the pager
 * itself, and removes it from the container when the pager destroys that item.
 */
package com.vk.attachpicker.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageAdapter extends PagerAdapter{
    public abstract View createPage(int position, ViewPager viewPager);
	
	@Override 
	public void destroyItem(ViewGroup container, int position, Object object){
		container.removeView((View) object);
	}
	
	@Override 
	public Object instantiateItem(ViewGroup container, int position){
		// The container is cast to ViewPager, so this adapter only works when attached to a
		// ViewPager.
		ViewPager viewPager = (ViewPager) container;
		View view = createPage(position, viewPager);
		viewPager.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object){
		// instantiateItem returns the page view itself as the key object, so an identity check is
		// enough.
		return view == object;
	}
}
