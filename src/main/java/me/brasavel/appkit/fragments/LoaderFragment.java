package me.brasavel.appkit.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import sova.api.ApiRequest2;
import sova.x.R;

/**
 * A screen that loads its data before it shows it: startLoading() shows the progress and calls doLoadData() (the load);
 * the subclass calls dataLoaded() once the data is in, or onError(...) when loading failed. loaded tells whether
 * the data was loaded.
 */
public abstract class LoaderFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener {

    /** The data was loaded. */
    protected boolean loaded;
    /** Rows are drawn as rounded cards rather than flat bands; set by subclasses. */
    protected boolean cardLayout;
    /** The frame holding the content, progress and error views. */
    protected ViewGroup contentFrame;
    protected View content;
    /** The progress view. */
    protected ProgressBar progressView;
    /** The error view (error_text, error_retry). */
    protected View errorView;
    /** The screen's current load request; cancelled when the screen goes. */
    protected ApiRequest2 loadRequest;

    public LoaderFragment() {
        super();
    }

    public LoaderFragment(int layout) {
        super(layout);
    }

    /** Loads the data; ends with dataLoaded() or onError(...). */
    protected abstract void doLoadData();

    @Override
    public void onDestroy() {
        if (loadRequest != null) {
            loadRequest.cancel();
            loadRequest = null;
        }
        super.onDestroy();
    }

    /** Loads the data, showing the progress meanwhile. */
    public void startLoading() {
        showProgress();
        doLoadData();
    }

    /** The data is in: shows the content. */
    public void dataLoaded() {
        loaded = true;
        show(content);
    }

    /** Shows the progress in place of the content. */
    public void showProgress() {
        show(progressView);
    }

    /** Loading failed: shows the message in place of the content. */
    public void onError(CharSequence message) {
        if (errorView != null) {
            ((TextView) errorView.findViewById(R.id.error_text)).setText(message);
        }
        show(errorView);
    }

    /** The request failed with this API error. */
    public void onError(ApiRequest2.ApiError error) {
        onError(error.message != null ? error.message : error.toString());
    }

    private void show(View view) {
        setVisible(content, view == content);
        setVisible(progressView, view == progressView);
        setVisible(errorView, view == errorView);
    }

    @Override
    View wrapContent(LayoutInflater inflater, View view) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        contentFrame = frame;
        content = view;
        frame.addView(content);
        progressView = new ProgressBar(inflater.getContext());
        frame.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorView = inflater.inflate(R.layout.appkit_error, frame, false);
        errorView.findViewById(R.id.error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
        frame.addView(errorView);
        show(loaded ? content : progressView);
        return frame;
    }

    @Override
    public void onRefresh() {
        doLoadData();
    }
}
