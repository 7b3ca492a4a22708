package com.vk.music.attach.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sova.x.R;
import sova.x.functions.ViewFactory;

/*package*/ final class ErrorViewFactory implements ViewFactory {
	final PlaylistPickerFragment fragment;
	final LayoutInflater inflater;

	/*package*/ ErrorViewFactory(PlaylistPickerFragment fragment, LayoutInflater inflater) {
		this.fragment = fragment;
		this.inflater = inflater;
	}

	/**
	 * Builds the error view. Retry reaches the fragment's loader and provider through the stored
	 * fragment reference.
	 */
	@Override
	public final Object create(Object viewGroupObj) {
		ViewGroup viewGroup = (ViewGroup) viewGroupObj;
		final View root = inflater.inflate(R.layout.appkit_error, viewGroup, false);
		root.findViewById(R.id.error_retry).setOnClickListener(new RetryClickListener(this));
		return root;
	}
}
