/*
 * Renders one card of the recommended live-stream carousel: a thumbnail, an owner name with an
 * optional verified badge, a view count and a circular countdown ring. setModel fills the views
 * and picks the name and badge from the owner's profile or group. A layout-change listener and
 * posted runnables then move the badge so it sits after the name's last visible character. A tap
 * on the top area and the end of the 8-second countdown from startTimeBar both send a statistic
 * and pass the card's owner to the presenter. setPresenter must run before either, because both
 * read presenterRef without a null check.
 */
package sova.x.live.views.recommended.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.common.utils.VerifyInfoHelper;
import com.vk.imageloader.view.VKImageView;

import java.lang.ref.WeakReference;

import sova.x.Density;
import sova.x.R;
import sova.x.api.models.VideoOwner;
import sova.x.live.base.LiveStat;
import sova.x.live.base.NumberFormatter;
import sova.x.live.base.StatEvent;
import sova.x.live.views.recommended.RecommendedContract;
import sova.x.live.widgets.timeprogress.CircularTimeBar;
import sova.x.live.widgets.timeprogress.CircularTimeDrawable;

public final class RecommendedCardView extends FrameLayout {
    private final FrameLayout topContainer;
    private final VKImageView image;
    private final TextView nameView;
    private final TextView viewsView;
    private final CircularTimeBar timeBar;
    /**
     * Badge view whose background becomes verifiedIcon and whose horizontal position is set by the
     * badge-placement blocks below.
     */
    private View verifiedView;
    /**
     * Null means the current owner gets no badge: setModel clears it first, and each
     * badge-placement block checks it before showing the view.
     */
    private Drawable verifiedIcon;

    private String name;
    private VideoOwner owner;
    /**
     * Held weakly so the card does not keep the presenter alive; once it is collected, taps and
     * countdown ends do nothing.
     */
    private WeakReference<RecommendedContract.RecommendedPresenter> presenterRef;

    // Keeps the verified badge right after the last visible character of the name
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The badge is placed once right away, using the layout the name view has in this
            // pass, and again from a runnable posted to the view's queue, so the position is
            // recomputed after the current layout work finishes.
            if (getContext() != null && verifiedIcon != null && nameView != null && nameView.getLayout() != null) {
                verifiedView.setVisibility(View.VISIBLE);
                verifiedView.setBackground(verifiedIcon);
                int lines = nameView.getLineCount();
                // Clamping to maxLines picks the last line actually shown when the text is cut
                // off: with 3 laid-out lines and maxLines 2, the badge follows line index 1.
                lines = lines > nameView.getMaxLines() ? nameView.getMaxLines() : lines;
                float mostRight = 0;
                int startLine = lines - 1;
                // getLineVisibleEnd gives the offset after the line's last non-whitespace
                // character, and getPrimaryHorizontal turns that offset into an x coordinate, the
                // right edge of the visible text.
                int end = nameView.getLayout().getLineVisibleEnd(startLine);
                float primaryHorizontal = nameView.getLayout().getPrimaryHorizontal(end);
                mostRight = primaryHorizontal;
                // The badge's translation is that x plus Density.dp(24.0F); if that call yields 48
                // and the text ends at 150, translationX becomes 198.
                verifiedView.setTranslationX(mostRight + Density.dp(24.0F));
            }
            RecommendedCardView.this.post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null && verifiedIcon != null && nameView != null && nameView.getLayout() != null) {
                        verifiedView.setVisibility(View.VISIBLE);
                        verifiedView.setBackground(verifiedIcon);
                        int lines = nameView.getLineCount();
                        lines = lines > nameView.getMaxLines() ? nameView.getMaxLines() : lines;
                        float mostRight = 0;
                        int startLine = lines - 1;
                        int end = nameView.getLayout().getLineVisibleEnd(startLine);
                        float primaryHorizontal = nameView.getLayout().getPrimaryHorizontal(end);
                        mostRight = primaryHorizontal;
                        verifiedView.setTranslationX(mostRight + Density.dp(24.0F));
                    }
                }
            });
        }
    };

    public RecommendedCardView(Context context) {
        this(context, null);
    }

    private RecommendedCardView(Context context, AttributeSet attributeSet) {
        this(context, null, 0);
    }

    private RecommendedCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's children children of this
        // FrameLayout, so the findViewById calls below resolve against them.
        li.inflate(R.layout.live_recommended_element, this, true);

        topContainer = (FrameLayout) findViewById(R.id.liveRecommendedTop);
        image = (VKImageView) findViewById(R.id.liveRecommendedImg);
        nameView = (TextView) findViewById(R.id.liveRecommendedName);
        viewsView = (TextView) findViewById(R.id.liveRecommendedViews);
        timeBar = (CircularTimeBar) findViewById(R.id.liveRecommendedTimeBar);
        verifiedView = findViewById(R.id.liveRecommendedVerified);

        topContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // presenterRef is dereferenced directly, so setPresenter must have been called
                // before the first tap.
                RecommendedContract.RecommendedPresenter presenter = presenterRef.get();
                if (presenter == null) return;

                // The statistic's first key is the presenter's current screen name, so the same
                // tap is reported under whichever screen is showing.
                LiveStat.LiveScreenType currentScreen = presenter.getScreenType();
                new StatEvent().setStatName("live_layer_actions")
                        .setKey1(currentScreen.name())
                        .setKey2("open_live_from_carousel")
                        .setUnique(true)
                        .send();

                presenter.onOwnerClick(owner);
            }
        });
        // Re-places the badge whenever the name view's bounds change, for example when a new name
        // wraps to a different number of lines.
        nameView.addOnLayoutChangeListener(layoutListener);
        // RecyclerView.LayoutParams let the card serve as a RecyclerView item; the width given
        // here is overridden by onMeasure.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Rebinds the card to a new owner: badge state is cleared first, then the thumbnail, name,
     * badge and view count are derived from model.video and its owner.
     */
    public void setModel(VideoOwner model) {
        owner = model;
        verifiedIcon = null;
        verifiedView.setVisibility(View.GONE);

        if(model.video != null) {
            image.load(model.video.thumbUrl);
            // A positive ownerId takes the name and badge from the user profile; zero or negative
            // takes them from the group. Either way the video title is the fallback name when that
            // object is missing.
            if (owner.video.ownerId > 0) {
                name = owner.profile == null ? owner.video.title : owner.profile.fullName;
                if (owner.profile != null) {
                    if (owner.profile.verifyInfo != null) {
                        if (owner.profile.verifyInfo.isVerified()) {
                            verifiedIcon = VerifyInfoHelper.Companion.getIconDrawable(owner.profile.verifyInfo, getContext(), VerifyInfoHelper.ColorTheme.white);
                            // The badge becomes visible here but gets its drawable and position
                            // only in the runnable posted below.
                            verifiedView.setVisibility(View.VISIBLE);
                        } else {
                            verifiedView.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                name = owner.group == null ? owner.video.title : owner.group.name;
                if (owner.group != null) {
                    if (owner.group.verifyInfo != null) {
                        if (owner.group.verifyInfo.isVerified()) {
                            verifiedIcon = VerifyInfoHelper.Companion.getIconDrawable(owner.group.verifyInfo, getContext(), VerifyInfoHelper.ColorTheme.white);
                            verifiedView.setVisibility(View.VISIBLE);
                        } else {
                            verifiedView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            viewsView.setText(NumberFormatter.format(owner.video.viewsCount));
        }
        nameView.setText(Density.formatText((CharSequence)name));
        // Posted so it runs after the new text has been laid out; run directly, getLayout could
        // still describe the previous name.
        post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && verifiedIcon != null && nameView != null && nameView.getLayout() != null) {
                    verifiedView.setVisibility(View.VISIBLE);
                    verifiedView.setBackground(verifiedIcon);
                    int lines = nameView.getLineCount();
                    lines = lines > nameView.getMaxLines() ? nameView.getMaxLines() : lines;
                    float mostRight = 0;
                    int startLine = lines - 1;
                    int end = nameView.getLayout().getLineVisibleEnd(startLine);
                    float primaryHorizontal = nameView.getLayout().getPrimaryHorizontal(end);
                    mostRight = primaryHorizontal;
                    verifiedView.setTranslationX(mostRight + Density.dp(24.0F));
                }
            }
        });
        // A rebound card starts with its countdown hidden and reset; startTimeBar has to be called
        // again to show it.
        timeBar.setVisibility(View.GONE);
        timeBar.getCircularTimeDrawable().reset();
    }

    public void setPresenter(RecommendedContract.RecommendedPresenter presenter) {
        presenterRef = new WeakReference<>(presenter);
    }

    public void resetTimeBar() {
        timeBar.setVisibility(View.GONE);
        timeBar.getCircularTimeDrawable().reset();
    }

    /**
     * Shows the ring and starts an 8000 ms countdown in white on a transparent-black ring. When it
     * ends, the card passes its owner to onOwnerClick with an end-screen auto-open statistic, just
     * as a tap would.
     */
    public void startTimeBar() {
        int defaultProgressColor = ContextCompat.getColor(getContext(), R.color.white);
        int ringBackgroundColor = ContextCompat.getColor(getContext(), R.color.transparent_black);
        timeBar.setVisibility(View.VISIBLE);
        timeBar.getCircularTimeDrawable()
                .setRingBackgroundColor(ringBackgroundColor)
                .setProgressColor(defaultProgressColor)
                .setSecondaryColor(defaultProgressColor)
                .setCountdown(true)
                .setOnFinishListener(new CircularTimeDrawable.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        // The presenter is read when the countdown ends, not when it starts, so
                        // one collected in between stops the auto-open.
                        final RecommendedContract.RecommendedPresenter presenter = presenterRef.get();

                        RecommendedCardView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                // The finish callback is posted back to the view and dropped if
                                // the card has been detached meanwhile, so a card no longer on
                                // screen never triggers navigation.
                                if (!ViewCompat.isAttachedToWindow(RecommendedCardView.this))
                                    return;

                                if (presenter == null) return;

                                new StatEvent().setStatName("live_layer_actions")
                                        .setKey1(LiveStat.LiveScreenType.endscreen.name())
                                        .setKey2("endscreen_open_next_auto")
                                        .setUnique(true)
                                        .send();

                                presenter.onOwnerClick(owner);
                            }
                        });
                    }
                })
                .setRingWidth(2)
                .setProgressWidth(2)
                .setRingPadding(2)
                .prepare()
                .start(8000L);
    }

    // Width is derived from the height at a fixed ratio
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the height spec's size: a 400px tall card is measured 252px wide (400 ×
        // 0.63, truncated), always in EXACTLY mode.
        int widthSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int newWidth = (int) (widthSize * 0.63f);
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
