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

/**
 * A screen that loads its data before it shows it: M() shows the progress and calls a() (the load);
 * the subclass calls b() once the data is in, or onError(...) when loading failed. ak tells whether
 * the data was loaded.
 */
public abstract class LoaderFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener {

    /** The data was loaded. */
    protected boolean ak;
    /** Set by subclasses laid out for tablets. */
    protected boolean am;
    /** The frame holding the content, progress and error views. */
    protected ViewGroup aj;
    protected View content;
    private ProgressBar progress;
    private TextView error;

    public LoaderFragment() {
        super();
    }

    public LoaderFragment(int layout) {
        super(layout);
    }

    /** Loads the data; ends with b() or onError(...). */
    protected abstract void a();

    /** Loads the data, showing the progress meanwhile. */
    public void M() {
        s_();
        a();
    }

    /** The data is in: shows the content. */
    public void b() {
        ak = true;
        show(content);
    }

    /** Shows the progress in place of the content. */
    public void s_() {
        show(progress);
    }

    /** Loading failed: shows the message in place of the content. */
    public void onError(CharSequence message) {
        if (error != null) {
            error.setText(message);
        }
        show(error);
    }

    private void show(View view) {
        setVisible(content, view == content);
        setVisible(progress, view == progress);
        setVisible(error, view == error);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.a(inflater, container, savedInstanceState);
        FrameLayout frame = new FrameLayout(inflater.getContext());
        aj = frame;
        content = view;
        frame.addView(content);
        progress = new ProgressBar(inflater.getContext());
        frame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        error = new TextView(inflater.getContext());
        error.setGravity(Gravity.CENTER);
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                M();
            }
        });
        frame.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        show(ak ? content : progress);
        return frame;
    }

    @Override
    public void onRefresh() {
        a();
    }
}
