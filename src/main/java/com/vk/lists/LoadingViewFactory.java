package com.vk.lists;

import android.content.Context;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sova.x.R;

public interface LoadingViewFactory {

	/**
	 * Default factory that inflates view_default_list_loading.
	 */
	LoadingViewFactory DEFAULT = new LoadingViewFactory() {
		@Override
		public final View create(Context context, ViewGroup parent) {
			// With attachToRoot false, the parent only supplies layout params. The caller must add
			// the returned view itself.
			return LayoutInflater.from(context).inflate(R.layout.view_default_list_loading, parent, false);
		}
	};

	/**
	 * Create loading view
	 *
	 * @param context for create view
	 * @param parent parent of the created view
	 * @return loadingView shows when data loading
	 */
	@UiThread
	View create(Context context, ViewGroup parent);

}
