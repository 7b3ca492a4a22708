/*
 * A card that previews the parent of a reply story. It fetches the parent story through
 * StoriesLoader, then loads its preview image, and tracks the two steps separately as fetchState
 * and previewState. Each setter folds both tracks into one state through getCurrentState and calls
 * updateViews only when that state changes. updateViews picks the icon, text or author name to
 * show and then tells storyView. bind must run before a tap, because the click handler opens a
 * StoryViewDialog for the parent through the bound entry; touches scale the card down and back.
 */
package com.vk.stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.attachpicker.fragment.StoryReporter;
import com.vk.core.util.Screen;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.extensions.ViewKt;
import com.vk.imageloader.ImageLoadListener;
import com.vk.imageloader.view.VKImageView;
import com.vk.stories.view.StoryView;

import java.util.ArrayList;
import java.util.Collections;

import sova.x.R;
import sova.app.utils.L;

public class StoryParentView extends FrameLayout {
    /**
     * When false, onTouchEvent returns false before calling super, so the card neither animates
     * nor receives clicks.
     */
    public boolean touchEnabled = true;
    StoryEntry entry;
    public StoryView storyView;
    VKImageView imageView;
    private View gradientView;
    private TextView infoView;
    private TextView nameView;
    private ImageView iconView;
    /**
     * Computed once in init from the screen size; onMeasure forces the view to exactly this size.
     */
    private int cardHeight, cardWidth;
    /**
     * The last press or release animation; the click handler cancels it before opening the dialog.
     */
    private ViewPropertyAnimator animator;

    public enum State {Initial, InitialLoading, Success, Failure, Loading}

    /**
     * Progress of fetching the parent story; previewState tracks its preview image. Only the
     * combination from getCurrentState drives the UI.
     */
    private State fetchState = State.Initial;
    private State previewState = State.Initial;

    private boolean hasParentStory() {
        // A null entry counts as having no parent, so updateViews hides the card before bind.
        return entry != null && entry.isReply() && entry.hasParentStory();
    }

    /**
     * For example, fetch turning Success while the preview is still InitialLoading leaves the
     * combined state InitialLoading, so nothing is redrawn.
     */
    final void setFetchParentStoryState(State state) {
        log("setFetchParentStoryState to " + state);
        State prev = getCurrentState();
        fetchState = state;
        if (getCurrentState() != prev) {
            updateViews();
        }
    }

    final void setLoadParentStoryImagePreviewState(State state) {
        log("setLoadParentStoryImagePreviewState to " + state);
        State prev = getCurrentState();
        previewState = state;
        if (getCurrentState() != prev) {
            updateViews();
        }
    }

    /**
     * Success needs both tracks to be Success; otherwise the first match wins: InitialLoading,
     * then Loading, then Failure. Fetch Success with preview Initial falls through to Initial.
     */
    public State getCurrentState() {
        if (fetchState == State.Success && previewState == State.Success) {
            return State.Success;
        }

        if (fetchState == State.InitialLoading || previewState == State.InitialLoading) {
            return State.InitialLoading;
        }

        if (fetchState == State.Loading || previewState == State.Loading) {
            return State.Loading;
        }

        if (fetchState == State.Failure || previewState == State.Failure) {
            return State.Failure;
        }
        return State.Initial;
    }

    public StoryParentView(Context context) {
        super(context);
        init();
    }

    public StoryParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StoryParentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int sp7 = Screen.dp(7);
        setPadding(sp7, sp7, sp7, sp7);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_stories_parent_card));
        LayoutInflater.from(getContext()).inflate(R.layout.story_parent_view, this);
        imageView = (VKImageView) findViewById(R.id.iv_parent);
        ViewKt.setGuardedClickListener(this, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (storyView != null && storyView.sourceType == StoriesController.SourceType.REPLIES_LIST && storyView.host != null) {
                    // Inside the replies list the host is closed instead of opening the parent story.
                    storyView.host.finish();
                    return;
                }

                // The dialog opens only once the parent story has been fetched and a StoryView is
                // attached.
                if (entry.parentStory != null && storyView != null) {
                    if (animator != null) {
                        animator.cancel();
                        animator = null;
                    }

                    // The story reported is the one storyView is currently showing, not the
                    // parent.
                    StoryEntry toReport = storyView.getCurrentStory();
                    if (toReport != null) {
                        StoryReporter.INSTANCE.reportViewAction(
                                StoryReporter.ViewAction.OPEN_PARENT_STORY, storyView.sourceType, toReport);
                    }
                    StoryViewDialog dialog = new StoryViewDialog((Activity)getContext(),
                            getParentAsStoriesContainer(), entry.parentStory.getOwner().getOwnerId(),
                            new StoryViewDialog.DialogCallback() {
                                @Override public View getStoryView(int position) {
                                    return StoryParentView.this;
                                }

                                @Override public void scrollTo(int position) {

                                }
                            },
                            StoriesController.SourceType.REPLY_STORY);

                    dialog.animation = StoryViewDialog.InOutAnimation.RectToFullScreen;
                    storyView.show(dialog);
                }
            }
        });
        infoView = (TextView) findViewById(R.id.tv_info_text);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        nameView = (TextView) findViewById(R.id.tv_parent_name);
        imageView.getHierarchy().setPlaceholderImage(new ColorDrawable(0xFF3B3C3D));
        imageView.setOnLoadCallback(new ImageLoadListener() {
            @Override public void onComplete() {
                setLoadParentStoryImagePreviewState(State.Success);
            }

            @Override public void onSizeChanged(int width, int height) {
                setLoadParentStoryImagePreviewState(State.Success);
            }
        });
        gradientView = findViewById(R.id.gradient_corners);

        // The card takes 28% of the screen in each dimension plus a fixed margin
        float width = Screen.getWidth() * 28.0f / 100.0f;
        float height = Screen.getHeight() * 28.0f / 100.0f;
        width += Screen.dp(14);
        height += Screen.dp(14);

        // On a 1080 px wide screen, 1080 * 28 / 100 = 302.4; if Screen.dp(14) is 42, the width
        // rounds 344.4 down to 344.
        cardWidth = Math.round(width);
        cardHeight = Math.round(height);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        // Pressing shrinks the card to 95%, and release or cancel restores it. For other actions
        // the field keeps its last animator, which is set up and started again below.
        if ((event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) && event.getPointerCount() == 1) {
            animator = animate().scaleX(0.95f).scaleY(0.95f);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            animator = animate().scaleX(1f).scaleY(1f);
        }
        if (animator != null) {
            animator.setInterpolator(new FastOutSlowInInterpolator()).setDuration(300);
            animator.start();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs are ignored; the card is always exactly cardWidth by cardHeight.
        super.onMeasure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Holds one container when the parent story is known, and is empty otherwise.
     */
    private ArrayList<StoriesContainer> getParentAsStoriesContainer() {
        ArrayList<StoriesContainer> list = new ArrayList<>();
        if (entry.parentStory != null) {
            list.add(new StoriesContainer(entry.parentStory.getOwner(), entry.parentStory.getStory()));
        }
        return list;
    }

    public final void bind(final StoryEntry current) {
        // Both tracks are reset only when the entry changes. Rebinding the same entry keeps them
        // but still reloads and clears the image.
        if (entry != current) {
            this.entry = current;
            log("Bind to childEntry");

            setLoadParentStoryImagePreviewState(State.Initial);
            setFetchParentStoryState(State.Initial);
        }

        imageView.setController(null);

        // Captured so the loader callback can tell that a newer bind has replaced this entry.
        final StoryEntry thisChild = this.entry;

        // With no parent, both tracks become Success, but updateViews still hides the card because
        // hasParentStory is false.
        if (!hasParentStory()) {
            setFetchParentStoryState(State.Success);
            setLoadParentStoryImagePreviewState(State.Success);
            return;
        }

        setFetchParentStoryState(State.InitialLoading);

        // Always true, so after a successful fetch the preview track enters InitialLoading, never
        // Loading.
        final boolean initialLoad = true;
        StoriesLoader.getInstance().loadStories(new ArrayList<StoryEntry>(Collections.singletonList(entry)), new StoriesLoader.LoadCallback() {
            @Override public void onResult(boolean success) {
                // Drops results that arrive after the view was rebound to another entry.
                if (thisChild != StoryParentView.this.entry) return;
                if (success) {
                    setFetchParentStoryState(State.Success);
                    // Without a preview URL there is no image to wait for, so the preview counts
                    // as done at once.
                    if (!TextUtils.isEmpty(entry.getParentStoryPreviewUrl())) {
                        setLoadParentStoryImagePreviewState(initialLoad ? State.InitialLoading : State.Loading);
                        imageView.load(entry.getParentStoryPreviewUrl());
                    } else {
                        setLoadParentStoryImagePreviewState(State.Success);
                    }
                } else {
                    setFetchParentStoryState(State.Failure);
                }
            }
        });
    }

    public final void showFailure(boolean showCancel) {
        // Replaces the blank icon and text that updateViews sets for Failure, but only when the
        // combined state is Failure and showCancel is false.
        if (getCurrentState() == State.Failure && !showCancel) {
            iconView.setImageResource(R.drawable.ic_stories_replies_failed_24);
            infoView.setText(R.string.upload_error);

            iconView.setVisibility(View.VISIBLE);
            infoView.setVisibility(View.VISIBLE);
        }
    }

    private static void log(String str) {
        L.log(L.LogType.d, "StoryParentView", str);
    }

    private void updateViews() {
        // The card is hidden whenever posting stories is not allowed or the entry has no parent,
        // whatever the load state.
        if (!StoriesController.canPostStories() || !hasParentStory()) {
            setVisibility(GONE);
            return;
        }

        State state = getCurrentState();

        // Starts from the info layout: icon and text visible, name and gradient hidden. Initial
        // and loading states keep this with whatever icon and text were set before.
        setVisibility(VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.VISIBLE);
        gradientView.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);

        if (state == State.Success && entry.isParentStoryDeleted()) {
            iconView.setImageResource(R.drawable.ic_stories_replies_deleted_24);
            infoView.setText(R.string.story_deleted);
        } else if (state == State.Success && !entry.isParentStoryDeleted() && entry.parentStory != null && !entry.parentStory.getStory().canSee) {
            iconView.setImageResource(R.drawable.ic_stories_replies_private_24);
            infoView.setText(R.string.story_private);
        } else if (state == State.Failure) {
            iconView.setImageResource(0);
            infoView.setText("");
        } else if (state == State.Success) {
            // The parent story is available: show its author
            gradientView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            String name = !TextUtils.isEmpty(entry.getParentStoryAuthorName()) ? entry.getParentStoryAuthorName() : "";
            // Only the first space becomes a line break, so "First Last" shows as "First\nLast".
            nameView.setText(name.replaceFirst(" ", "\n"));

            iconView.setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
        }
        if (storyView != null) {
            // Lets the hosting StoryView react to the new state.
            storyView.updateParentViewState();
        }
    }
}
