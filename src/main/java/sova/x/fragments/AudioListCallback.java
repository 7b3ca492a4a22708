/*
 * Receives the audio list response for AudioListFragment, and both outcomes first call access$4500
 * with null. On success it then passes ownerKey and the VKList to access$5600. A failure reaches
 * the base error handling only if the fragment's list exists and the fragment is attached to an
 * activity.
 */
package sova.x.fragments;

import android.app.Fragment;

import sova.api.ApiCallback2;
import sova.api.ApiRequest2.ApiError;
import sova.x.data.VKList;

final class AudioListCallback extends ApiCallback2<VKList> {
	final String ownerKey;
	final AudioListFragment fragment;

	AudioListCallback(AudioListFragment fragment, Fragment parent, String ownerKey) {
		super(parent);
		this.fragment = fragment;
		this.ownerKey = ownerKey;
	}

	@Override public final void success(VKList result) {
		AudioListFragment.access$4500(fragment, null);
		AudioListFragment.access$5600(fragment, ownerKey, result);
	}
	
	@Override
	public final void fail(ApiError error) {
		AudioListFragment.access$4500(fragment, null);
		if (fragment.list == null) {
			return;
		}
		if (fragment.getActivity() != null) {
			super.fail(error);
		}
	}
}
