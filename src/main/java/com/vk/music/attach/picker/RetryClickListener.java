/*
 * Sends a click on the retry button to the retry action held by its factory.
 */
package com.vk.music.attach.picker;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {

    final ErrorViewFactory factory;

    RetryClickListener(ErrorViewFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void onClick(View v) {
        factory.retryAction.run();
    }

}
