/*
 * Hosts the live chat list in a frame sized from its parent's measure specs. It keeps the list
 * pinned to the newest message unless the user has scrolled away. A scroll listener keeps
 * userScrolledUp current. scrollToNewest, which the presenter calls after each insertion, either
 * jumps to the last row or, while the user is scrolled up, fades in a new-comments button. Tapping
 * the button hides it, clears the flag and scrolls. Lifecycle calls are forwarded to the
 * presenter, and release also cancels the button animation and the delayed scroll.
 */
package sova.x.live.views.chat;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import sova.x.Density;
import sova.x.R;

public final class LiveChatView extends FrameLayout implements ChatContract.ChatView {

    private final LiveRecycleView recycleView;
    private final FrameLayout newCommentsButton;

    private ChatContract.ChatPresenter presenter;
    /**
     * This is true while the list is being dragged or settling, and while it rests anywhere but on
     * the last row.
     */
    private boolean userScrolledUp;
    private final LinearLayoutManager layoutManager;
    /**
     * Computed in onMeasure and applied as the button's horizontal shift in onSizeChanged.
     */
    private int newCommentsOffset;
    private Runnable scrollToBottomTask;

    public LiveChatView(Context context) {
        this(context, null);
    }

    private LiveChatView(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    private LiveChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        // With attachToRoot set, inflate returns this frame, so the lookups below search this
        // view's own children.
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.live_chat, this, true);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.recycleView = (LiveRecycleView) v.findViewById(R.id.liveChatRecycle);
        // New rows appear with no fade-in, while rows pushed up by them move over 150 ms.
        this.recycleView.getItemAnimator().setAddDuration(0);
        this.recycleView.getItemAnimator().setMoveDuration(150);
        this.recycleView.addItemDecoration(new FirstItemDecoration());
        this.recycleView.setTopEdgeStrength(Density.dpToPx(80.0f), 0, 0, 0);

        this.newCommentsButton = (FrameLayout) v.findViewById(R.id.liveChatNewComments);
        this.newCommentsButton.setVisibility(View.GONE);

        layoutManager = new LinearLayoutManager(getContext());
        // Rows fill from the bottom, so a short chat sits just above the lower edge.
        this.layoutManager.setStackFromEnd(true);
        this.layoutManager.setRecycleChildrenOnDetach(true);
        this.recycleView.setLayoutManager(layoutManager);
        this.recycleView.setFadingEdgeLength(Density.dpToPx(80.0f));

        // Repeats the jump to the last row after layout catches up. It checks the adapter and
        // count because it runs later, when they may have changed.
        this.scrollToBottomTask = new Runnable() {
            public void run() {
                if (LiveChatView.this.recycleView != null && LiveChatView.this.recycleView.getAdapter() != null && LiveChatView.this.recycleView.getAdapter().getItemCount() > 0) {
                    LiveChatView.this.recycleView.scrollToPosition(LiveChatView.this.recycleView.getAdapter().getItemCount() - 1);
                }
            }
        };

        this.newCommentsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setNewCommentsVisibility(false);
                LiveChatView.this.userScrolledUp = false;
                LiveChatView.this.scrollToNewest();
            }
        });

        this.recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a completely visible last row counts as being at the bottom, so a partly
                // hidden one keeps the flag set.
                int lastPosition = LiveChatView.this.layoutManager.findLastCompletelyVisibleItemPosition();
                // This assumes setAdapter has already run by the time any scroll happens.
                int totalCount = LiveChatView.this.recycleView.getAdapter().getItemCount();

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Resting on the last row hides the button and resumes auto-scroll. Resting
                    // anywhere else keeps new messages from yanking the list.
                    if (lastPosition == totalCount - 1) {
                        setNewCommentsVisibility(false);
                        LiveChatView.this.userScrolledUp = false;
                    } else {
                        LiveChatView.this.userScrolledUp = true;
                    }
                } else {
                    LiveChatView.this.userScrolledUp = true;
                }

            }
        });
    }

    @Override
    public ChatContract.ChatPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void setPresenter(ChatContract.ChatPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void release() {
        if (presenter != null)
            presenter.release();

        // The listener is removed before the cancel so a running fade-out's end handler does not
        // fire.
        this.newCommentsButton.animate().setListener(null).cancel();

        this.recycleView.removeCallbacks(this.scrollToBottomTask);
    }

    @Override
    public void pause() {
        if (presenter != null)
            presenter.pause();
    }

    @Override
    public void resume() {
        if (presenter != null)
            presenter.resume();
    }

    @Override
    public void setAdapter(ChatAdapter adapter) {
        this.recycleView.setAdapter(adapter);
    }

    private void setNewCommentsVisibility(boolean visible) {
        if (visible) {
            // The button is made visible first so the fade to full opacity can be seen. Clearing
            // the listener stops an earlier fade-out from hiding it when that fade ends.
            this.newCommentsButton.clearAnimation();
            this.newCommentsButton.setVisibility(View.VISIBLE);
            this.newCommentsButton.animate().setListener(null).alpha(1.0f).setDuration(300).start();
        } else {
            this.newCommentsButton.clearAnimation();

            // After the 300 ms fade the button is set to GONE and its vertical translation is
            // reset.
            this.newCommentsButton.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) {

                }

                public void onAnimationRepeat(Animator animator) {

                }

                public void onAnimationEnd(Animator animator) {
                    if (LiveChatView.this.newCommentsButton != null && LiveChatView.this.newCommentsButton.getContext() != null) {
                        LiveChatView.this.newCommentsButton.setVisibility(View.GONE);
                        LiveChatView.this.newCommentsButton.animate().translationY(0.0f).setListener(null).start();
                    }
                }

                public void onAnimationCancel(Animator animator) {

                }
            }).start();
        }

    }

    @Override
    public void scrollToNewest() {
        if (recycleView != null) {
            if (this.userScrolledUp) {
                setNewCommentsVisibility(true);
            } else {
                // Jumps now and again 50 ms later through scrollToBottomTask, so a row inserted in
                // this frame is still reached.
                recycleView.scrollToPosition(this.recycleView.getAdapter().getItemCount() - 1);
                this.recycleView.postDelayed(this.scrollToBottomTask, 50);
            }
        }
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldh != h) {
            // Only a height change re-applies the horizontal offset measured in onMeasure.
            this.newCommentsButton.setTranslationX((float) this.newCommentsOffset);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int screenHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int screenWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        final int h;
        // Portrait 1080x1920 gives h = 768, w = 896 and offset 91, while landscape 1920x1080 gives
        // h = 648, w = 1593 and offset 163.
        if (screenHeight > screenWidth) {
            h = (int) (screenHeight * 0.4f);
        } else {
            h = (int) (screenHeight * 0.6f);
        }

        final int w = (int) (screenWidth * 0.83f);
        this.newCommentsOffset = (int) (screenWidth * 0.085f);

        // Both specs are forced to EXACTLY, so the parent's measure mode is ignored and only its
        // sizes are used.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    }

    /**
     * Adds 80 dp of space above the first row only. This matches the 80 dp top fade, so the oldest
     * message starts below the faded band.
     */
    public final class FirstItemDecoration extends RecyclerView.ItemDecoration {

        private int topOffset = Density.dpToPx(80.0f);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            final int position = parent.getChildLayoutPosition(view);
            outRect.top = position == 0 ? topOffset : 0;
        }
    }
}
