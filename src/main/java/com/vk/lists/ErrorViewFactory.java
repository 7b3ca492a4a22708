/*
 * Creates, on the UI thread, the ConnectivityLayout that a list shows as its error view; DEFAULT
 * is the stock implementation.
 */
package com.vk.lists;

import android.content.Context;
import android.support.annotation.UiThread;

public interface ErrorViewFactory {

	/**
	 * Default factory. Every call builds a new DefaultErrorView.
	 */
	ErrorViewFactory DEFAULT = new ErrorViewFactory() {
		@Override
		public final ConnectivityLayout create(Context context) {
			return new DefaultErrorView(context);
		}
	};

	@UiThread
	public ConnectivityLayout create(Context context);

}
