/*
 * Wraps an error screen made of a text view and a retry button, shows error messages in it, and
 * retries by itself when the network comes back. A connectivity receiver is registered while the
 * root view is attached to a window and unregistered on detach. When the receiver sees
 * connectivity restored while the root is visible, it calls the listener given to
 * setRetryListener, passing the retry button as the clicked view.
 */
package sova.x.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.api.ErrorMessages;

public final class NetworkErrorView implements View.OnAttachStateChangeListener {
    private View view;
    private View retryButton;
    private TextView errorText;
    private View.OnClickListener retryListener;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered right at registration reports the current state, not a
        // change, so it is skipped to avoid a retry on every attach.
        if (isInitialStickyBroadcast())
          return;
        // Retry automatically once connectivity comes back while the error is shown
        if (("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) && (!intent.getBooleanExtra("noConnectivity", false)) && (NetworkErrorView.this.view.getVisibility() == View.VISIBLE) && (NetworkErrorView.this.retryListener != null))
          NetworkErrorView.this.retryListener.onClick(NetworkErrorView.this.retryButton);
      }
    };

    public NetworkErrorView(View root) {
        this.view = root;
        this.view.addOnAttachStateChangeListener(this);
        this.retryButton = root.findViewById(R.id.error_retry);
        // Layouts may name the button error_retry or error_button; error_retry is tried first.
        if (this.retryButton == null)
            this.retryButton = root.findViewById(R.id.error_button);
        this.errorText = ((TextView)root.findViewById(R.id.error_text));
    }

    public final View getView() {
        return this.view;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
    	view.getContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public final void onViewDetachedFromWindow(View v)
    {
    	try
        {
    		// Errors from unregistering, such as for a receiver that was never registered, are
    		// ignored.
    		view.getContext().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
    }

   public final void setVisibility(int visibility)
    {
      ViewUtils.setVisibility(this.view, visibility);
    }

   public final void setErrorText(String text)
    {
      this.errorText.setText(text);
    }

   public final void setRetryListener(View.OnClickListener listener)
    {
      // The listener is stored as well, so the connectivity receiver can trigger the same retry
      // the button does.
      this.retryButton.setOnClickListener(this.retryListener = listener);
    }

   public final void showError(int code, String message)
    {
      setErrorText(ErrorMessages.getErrorMessage(this.view.getContext(), code, message));
    }
  }
