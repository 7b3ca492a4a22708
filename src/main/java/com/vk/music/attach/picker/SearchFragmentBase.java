/*
 * Turns typing in the host's search field into debounced onSearchRequested calls for subclasses.
 * The watcher is attached in onResume and detached in onPause. Any edit leaving no graphic
 * character calls onSearchCleared at once instead.
 */
package com.vk.music.attach.picker;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

public abstract class SearchFragmentBase extends BaseAttachFragment {
	private Handler searchHandler = new Handler(Looper.getMainLooper());
	private Runnable searchRunnable = new Runnable() {
		@Override
		public final void run() {
			onSearchRequested();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		getAttachHost().getSearchField().addTextChangedListener(this.textWatcher);
	}

	@Override
	public void onPause() {
		super.onPause();
		getAttachHost().getSearchField().removeTextChangedListener(this.textWatcher);
	}

	@Override
	protected void onReleaseViews() {
		super.onReleaseViews();
		// Drops a pending search so onSearchRequested cannot fire after the views are released.
		this.searchHandler.removeCallbacks(this.searchRunnable);
	}

	@NonNull
	protected final String getQuery() {
		// Trimmed, so "  rock " queries "rock".
		return getAttachHost().getSearchField().getText().toString().trim();
	}

	protected abstract void onSearchRequested();

	protected abstract void onSearchCleared();

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public final void afterTextChanged(Editable s) {
			// Cancelling first means only the last edit in a 400 ms quiet window searches. Typing
			// "a", "ab", "abc" 100 ms apart yields one search for "abc", 400 ms after the last
			// key.
			searchHandler.removeCallbacks(searchRunnable);
			// Debounce the search while the user is typing
			if (TextUtils.isGraphic(s)) {
				searchHandler.postDelayed(searchRunnable, 400L);
			} else {
				onSearchCleared();
			}
		}
	};
}
