/*
 * Runnable that scrolls the fragment's list to position 0, and does nothing while the list is
 * null.
 */
package sova.x.fragments;

final class ScrollToTopRunnable implements Runnable {
    final NewsFragment fragment;

    ScrollToTopRunnable(NewsFragment newsFragment) {
        this.fragment = newsFragment;
    }

    @Override
    public final void run() {
        if (fragment.list != null) {
            fragment.list.scrollToPosition(0);
        }
    }
}
