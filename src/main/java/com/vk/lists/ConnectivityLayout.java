/*
 * Wraps its children in a FrameLayout that listens for connectivity-change broadcasts while it is
 * visible, and when a broadcast reports that a connection is available, it calls the retry
 * listener's refresh one second later on the main thread. The receiver is registered when the view
 * attaches or becomes visible, and unregistered when it detaches or becomes hidden. The
 * receiverRegistered flag stops a second registration, and errors from unregistering are
 * swallowed.
 */
package com.vk.lists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConnectivityLayout extends FrameLayout {

    /**
     * Read by retry(); while null, retry does nothing.
     */
    private Refreshable retryClickListener;

    /**
     * Stops double registration when both attaching and a change to VISIBLE fire; it is cleared
     * before each unregister attempt.
     */
    private boolean receiverRegistered;

    public ConnectivityLayout(Context context) {
        super(context);
    }

    public ConnectivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnectivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A hidden layout attaches without listening; setVisibility registers it later once it
        // becomes visible.
        if (getVisibility() == VISIBLE) {
            registerConnectivityReceiver();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getVisibility() == VISIBLE) {
            receiverRegistered = false;
            try {
                getContext().unregisterReceiver(connectivityReceiver);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The old visibility is read before super changes it, so only a change between VISIBLE and
        // non-VISIBLE touches the receiver; INVISIBLE to GONE does nothing.
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        if (visibility == VISIBLE && oldVisibility != VISIBLE) {
            registerConnectivityReceiver();
        } else if (visibility != VISIBLE && oldVisibility == VISIBLE) {
            receiverRegistered = false;
            try {
                getContext().unregisterReceiver(connectivityReceiver);
            } catch (Exception ignore) {
            }
        }
    }

    private void registerConnectivityReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(connectivityReceiver, filter);
            receiverRegistered = true;
        }
    }

    public Refreshable getRetryClickListener() {
        return retryClickListener;
    }

    public void setRetryClickListener(Refreshable retryClickListener) {
        this.retryClickListener = retryClickListener;
    }

    public final void retry() {
        if (getRetryClickListener() != null) {
            getRetryClickListener().refresh();
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, final Intent intent) {
            // Skips the sticky broadcast delivered at registration, so registering does not
            // trigger an immediate retry.
            if (isInitialStickyBroadcast()) {
                return;
            }
            String action = intent.getAction();
            // A missing EXTRA_NO_CONNECTIVITY counts as connected; broadcasts that report no
            // connectivity are ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                // Posting to the main looper runs refresh on the UI thread after a 1000 ms delay.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectivityLayout.this.retry();
                    }
                }, 1000);
            }
        }
    };
}
