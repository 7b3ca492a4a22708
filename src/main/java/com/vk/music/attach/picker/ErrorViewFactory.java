/*
 * Builds the error view for a list section and wires its retry button to a stored action through
 * RetryClickListener, which reads the action from this factory at click time.
 */
package com.vk.music.attach.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sova.x.R;
import sova.x.functions.Action2;
import sova.x.functions.ViewFactory;

final class ErrorViewFactory implements ViewFactory {

    final LayoutInflater inflater;
    final Action2 retryAction;

    ErrorViewFactory(LayoutInflater inflater, Action2 retryAction) {
        this.inflater = inflater;
        this.retryAction = retryAction;
    }

    /**
     * Retry reaches the fragment's loader and provider through the fragment reference.
     */
    ErrorViewFactory(final PlaylistPickerFragment fragment, LayoutInflater inflater) {
        this(inflater, () -> {
            fragment.getAttachHost().setAdapter(fragment.loaderAdapter);
            fragment.searchProvider.load();
        });
    }

    @Override
    public final Object create(Object root) {
        final ViewGroup viewGroup = (ViewGroup) root;
        // The view is inflated without attaching it to the parent. Each call makes a new view with
        // its own listener.
        final View view = inflater.inflate(R.layout.appkit_error, viewGroup, false);
        final View button = view.findViewById(R.id.error_retry);
        button.setOnClickListener(new RetryClickListener(this));
        return view;
    }

}
