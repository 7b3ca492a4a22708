/*
 * Stacks a horizontal RecyclerView in a frame, with a progress wheel and a retry label centred
 * over it. The presenter given to setPresenter supplies the adapter, and its calls toggle the
 * overlays, the scroll and the highlight. Tapping the retry label restarts loading through start.
 * Hiding the carousel stops the presenter's tracking and showing it reports view time. A highlight
 * is drawn by setting activated on the attached cards whose adapter position matches.
 */
package sova.x.live.views.recommended;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import sova.x.Density;
import sova.x.R;

/**
 * The carousel of recommended broadcasts: a horizontal list of cards with a progress wheel while it
 * loads and a retry line when loading failed.
 */
public final class RecommendedListView extends FrameLayout implements RecommendedContract.RecommendedView {

    private final RecyclerView list;
    private final ProgressBar progress;
    private final TextView error;
    private RecommendedContract.RecommendedPresenter presenter;
    /**
     * -1 means nothing is selected; highlightPosition stores the position and reset returns it to
     * -1.
     */
    private int selectedPosition = -1;

    public RecommendedListView(Context context) {
        this(context, null);
    }

    public RecommendedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // With 8dp side padding and clipping off, the first and last cards sit inset yet scroll
        // through the padding instead of being cut at it.
        list.setClipToPadding(false);
        list.setPadding(Density.dp(8), 0, Density.dp(8), 0);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(Density.dp(32), Density.dp(32), Gravity.CENTER));
        error = new TextView(context);
        error.setText(R.string.live_retry);
        error.setTextColor(0xFFFFFFFF);
        error.setGravity(Gravity.CENTER);
        error.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.start();
                }
            }
        });
        addView(error, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress.setVisibility(GONE);
        error.setVisibility(GONE);
    }

    @Override
    public void setPresenter(RecommendedContract.RecommendedPresenter presenter) {
        this.presenter = presenter;
        // A null presenter also detaches the adapter.
        list.setAdapter(presenter != null ? presenter.getAdapter() : null);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        // Replaces whatever adapter the presenter supplied in setPresenter.
        list.setAdapter(adapter);
    }

    @Override
    public void setProgressVisibility(boolean isVisible) {
        progress.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setErrorVisibility(boolean isVisible) {
        error.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setHidden(boolean hidden) {
        // For example, setHidden(true) gives GONE plus stopTracking, and setHidden(false) gives
        // VISIBLE plus reportViewTime.
        setVisibility(hidden ? GONE : VISIBLE);
        if (presenter != null) {
            if (hidden) {
                presenter.stopTracking();
            } else {
                presenter.reportViewTime();
            }
        }
    }

    @Override
    public void scrollToPosition(int position) {
        list.scrollToPosition(position);
    }

    @Override
    public void setSelectedPosition(int position) {
        highlightPosition(position);
        // The highlight applies at once, while the scroll is animated.
        list.smoothScrollToPosition(position);
    }

    @Override
    public void highlightPosition(int position) {
        selectedPosition = position;
        // Only cards attached now are touched; a card bound after this call keeps whatever
        // activated state its binding gives it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            child.setActivated(list.getChildAdapterPosition(child) == position);
        }
    }

    @Override
    public void reset() {
        selectedPosition = -1;
        // Unlike setSelectedPosition, this jumps to the start without animation.
        list.scrollToPosition(0);
        setProgressVisibility(false);
        setErrorVisibility(false);
    }

    @Override
    public void refresh() {
        // Does nothing while no adapter is set.
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
