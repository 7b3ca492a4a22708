/*
 * Binder that reuses the given view unless it is null or dirty is nonzero, tags a newly created
 * view with this binder and clears dirty, then records the position and delegates filling to
 * bindView.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.view.View;

public abstract class ViewBinder<T>{
	public int position;
	public int dirty;
	
	public abstract View createView(Context context);
	
	public final View getView2(Context context, View view, int position, int extra, T value){
		if (view == null || dirty != 0){
			view = createView(context);
			view.setTag(this);
			dirty = 0;
		}
		this.position = position;
		bindView(context, position, extra, value);
		return view;
	}
	
	public abstract void bindView(Context context, int position, int extra, T value);
}
