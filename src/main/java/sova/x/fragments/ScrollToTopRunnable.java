package sova.x.fragments;

final class ScrollToTopRunnable implements Runnable {
    final NewsFragment fragment;

    ScrollToTopRunnable(NewsFragment newsFragment) {
        this.fragment = newsFragment;
    }

    @Override
    public final void run() {
        // The list view may be gone by the time this runs.
        if (fragment.recyclerView != null) {
            fragment.recyclerView.scrollToPosition(0);
        }
    }
}
