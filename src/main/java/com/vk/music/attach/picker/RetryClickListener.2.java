package com.vk.music.attach.picker;

import android.view.View;

/*package*/ final class RetryClickListener implements View.OnClickListener {
	final ErrorViewFactory errorViewFactory;

	/*package*/ RetryClickListener(ErrorViewFactory factory) {
		errorViewFactory = factory;
	}

	@Override
	public final void onClick(View view) {
		// The loader is shown before reloading, so the error view is replaced straight away.
		errorViewFactory.fragment.getHost().setAdapter(errorViewFactory.fragment.loaderAdapter);
		errorViewFactory.fragment.searchProvider.load();
	}
}
