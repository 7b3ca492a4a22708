/*
 * Keeps a snapshot of a RecyclerView's layout manager state, taken from scroll callbacks, so
 * restoreState can reapply it later. The attach factory registers the listener only on one
 * platform version and returns null otherwise, so callers must check for null before calling
 * restoreState.
 */
package com.vk.music.view;

import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

final class LayoutStateSaver extends RecyclerView.OnScrollListener {
  private Parcelable savedState;
  private final RecyclerView recyclerView;

  // Only attached on API level 26; returns null on all other versions.
  static @Nullable LayoutStateSaver attach(RecyclerView recyclerView) {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
      LayoutStateSaver saver = new LayoutStateSaver(recyclerView);
      recyclerView.addOnScrollListener(saver);
      return saver;
    }
    return null;
  }

  private LayoutStateSaver(RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
      // Refreshes the snapshot each time scrolling settles, so a later restore returns to the last
      // resting position.
      savedState = recyclerView.getLayoutManager().onSaveInstanceState();
    }
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    // Takes a first snapshot on the first scroll callback, before any idle state has been seen;
    // after that only the idle handler updates it.
    if (savedState == null && recyclerView.getLayoutManager() != null) {
      savedState = recyclerView.getLayoutManager().onSaveInstanceState();
    }
  }

  void restoreState() {
    // Does nothing until a snapshot exists and the view has a layout manager.
    if (recyclerView != null && recyclerView.getLayoutManager() != null && savedState != null) {
      recyclerView.getLayoutManager().onRestoreInstanceState(savedState);
    }
  }
}
