/*
 * Acts as the root view of a live video page and builds its overlays when the presenter calls for
 * them. Each show method creates a panel, adds it to the main holder or the top bar, and records
 * it in childViews. pause, resume and release are then forwarded to every recorded panel, and
 * resetViews detaches them all. Donation alerts live in a separate popup and are tracked on their
 * own. The view also handles touches: a short tap toggles the overlay controls by fading and
 * sliding them. A tap made while the controls are visible first gives child views and popups a
 * chance to consume it. A progress indicator and an error view are shown on request, with the
 * progress delayed for live streams.
 */
package sova.x.live.views.live;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.imageloader.view.VKImageView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import sova.live.views.gifts.GiftContract;
import sova.live.views.gifts.GiftsView;
import sova.live.views.liveswipe.LiveSwipeFilter;
import sova.x.Density;
import sova.x.R;
import sova.x.fragments.Checkable2;
import sova.x.live.base.BaseView;
import sova.x.live.base.ViewHitTester;
import sova.x.live.views.actions.LiveVideoActions;
import sova.x.live.views.actions.LiveVideoMenuButton;
import sova.x.live.views.addbutton.AddButtonContract;
import sova.x.live.views.addbutton.AddImgButtonView;
import sova.x.live.views.chat.ChatContract;
import sova.x.live.views.chat.LiveChatView;
import sova.x.live.views.da.DaContract;
import sova.x.live.views.da.DaView;
import sova.x.live.views.donation.DonationContainerView;
import sova.x.live.views.donation.DonationContracts;
import sova.x.live.views.endscreen.BackPanel;
import sova.x.live.views.endscreen.EndScreenContract;
import sova.x.live.views.error.ErrorActions;
import sova.x.live.views.error.ErrorView;
import sova.x.live.views.loading.LoadingContract;
import sova.x.live.views.loading.LoadingPanel;
import sova.x.live.views.likes.LikeAnimationView;
import sova.x.live.views.likes.LikeContract;
import sova.x.live.views.spectators.SpectatorsContract;
import sova.x.live.views.spectators.SpectatorsWidget;
import sova.x.live.views.write.WriteContract;
import sova.x.live.views.write.WriteView;

/**
 * The presenter is given through setPresenter, and several methods read it without a null check.
 */
public final class LiveView extends FrameLayout
    implements Checkable2, LiveContract.View2 {

  private final VKImageView backImage;
  private final LinearLayout topHolder;

  private SpectatorsWidget topSegment;
  private AddImgButtonView addButton;
  private LiveChatView chatPanel;
  private WriteView writeView;
  private LikeAnimationView likeAnimationView;
  private DonationContainerView addonPanel;
  private BackPanel backPanel;
  private LoadingPanel loadingPanel;

  private LiveVideoMenuButton highlightButton;
  private GiftsView giftsPanel;

  private LiveSwipeFilter activePageProvider;

  private final FrameLayout mainHolder;
  private final MaterialProgressBar progressBar;
  private final ImageView closeButton;
  private final ErrorView errorView;
  private final View fadeUp;
  private final View fadeBottom;

  private Window window;
  private DaView donationAlerts;

  /**
   * Raw screen coordinates of the current touch-down. Zero means no gesture is being tracked.
   */
  float touchStartY = 0;
  float touchStartX = 0;
  float largeButtonSize = 0;
  float smallButtonSize = 0;
  /**
   * A finger may move up to 20 dp on each axis and still count as a tap.
   */
  float touchSlop = 0;
  private Disposable tickSubscription;
  private Disposable progressTimer;

  private VKImageView innerCover;

  private boolean controlsVisible = true;

  /**
   * Every panel created by a show method, so lifecycle calls and resetViews can reach them all. It
   * is cleared on release and on reset.
   */
  private Set<BaseView> childViews = new HashSet<>();

  public LiveView(@NonNull Context context) {
    this(context, null);
  }

  private LiveView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, null, 0);
  }

  private LiveView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
    super(context, attrs, 0);

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View root = inflater.inflate(R.layout.live_view, this, true);

    backImage = (VKImageView) root.findViewById(R.id.liveViewBack);
    mainHolder = (FrameLayout) root.findViewById(R.id.liveViewMainHolder);
    closeButton = (ImageView) root.findViewById(R.id.liveViewClose);
    topHolder = (LinearLayout) root.findViewById(R.id.liveViewTopHolder);
    progressBar = (MaterialProgressBar) root.findViewById(R.id.liveViewProgress);
    errorView = (ErrorView) root.findViewById(R.id.liveViewError);
    fadeUp = root.findViewById(R.id.liveViewFadeUp);
    fadeBottom = root.findViewById(R.id.liveViewFadeBottom);

    largeButtonSize = Density.dp(70);
    smallButtonSize = Density.dp(70);
    touchSlop = Density.dp(20);

    // Children may draw outside this view's bounds.
    setClipToPadding(false);
    setClipChildren(false);

    closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (mPresenter != null)
                mPresenter.navigateBack();
        }
    });
  }

  /**
   * Order of release: the presenter is destroyed first, then the alerts popup is released and
   * closed, then each panel is released, and finally the set of panels is cleared.
   */
  @Override
  public final void release()
  {
    if (mPresenter != null) mPresenter.onDestroy();
    if (donationAlerts != null)
    {
      donationAlerts.release();
      donationAlerts.dismiss();
      donationAlerts = null;
    }
    for (final BaseView childView : childViews)
    {
      childView.release();
    }
    if (tickSubscription != null)
    {
      tickSubscription.dispose();
      tickSubscription = null;
    }
    childViews.clear();
  }

  /**
   * Pauses the presenter, the popup and every panel, and disposes the tick subscription.
   */
  @Override
  public final void pause() {

    if (mPresenter != null) mPresenter.onPause();
    if (donationAlerts != null) donationAlerts.pause();
    for (final BaseView childView : childViews)
    {
      childView.pause();
    }
    if (tickSubscription != null)
    {
      tickSubscription.dispose();
      tickSubscription = null;
    }
  }

  /**
   * Resumes the presenter, the popup and each panel. The tick subscription is not recreated here.
   */
  @Override
  public final void resume() {
    if (mPresenter != null) mPresenter.onResume();
    if (donationAlerts != null) donationAlerts.resume();
    for (final BaseView childView : childViews)
    {
      childView.resume();
    }
  }

  private LiveContract.Presenter mPresenter;

  @Override
  public final LiveContract.Presenter getPresenter() {
    return mPresenter;
  }


  @Override
  public final void setPresenter(LiveContract.Presenter presenter) {
    mPresenter = presenter;
  }

  /** The broadcast's menu, from the menu key. */
  public final void showMenu()
  {
    if (highlightButton != null)
      highlightButton.showMenu();
  }

  public final void clearHighlight()
  {
    if (highlightButton != null)
      highlightButton.setStatus(0);
  }

  @Override
  public final void resetViews()
  {
    // Brings the view back to its first state: controls visible, background and fades fully shown,
    // no panels, no error and no progress.
    controlsVisible = true;

    backImage.animate().cancel();
    backImage.setAlpha(1);

    // Each panel is released and then removed from whatever parent it was added to, so every entry
    // must be a View that has a ViewGroup parent.
    for (final BaseView childView : childViews)
    {
      childView.release();
      View v = (View)childView;
      ((ViewGroup)v.getParent()).removeView(v);
    }
    // The set is cleared only after the loop, so it is never changed while it is being iterated.
    childViews.clear();

    topHolder.animate().cancel();
    topHolder.setAlpha(1);
    topHolder.setTranslationY(0);

    fadeUp.animate().cancel();
    // 0.5 matches the alpha that toggleControls gives the top fade when the controls are shown.
    fadeUp.setAlpha(0.5f);
    fadeUp.setTranslationY(0);

    fadeBottom.animate().cancel();
    fadeBottom.setAlpha(1);
    fadeBottom.setTranslationY(0);

    errorView.setVisibility(GONE);
    progressBar.setVisibility(GONE);
  }

    @Override
    public final void showError(String text, @Nullable String buttonText, final ErrorActions.ErrorPresenter actions) {
        errorView.showError(text, buttonText, actions);
        errorView.setVisibility(VISIBLE);
    }

    @Override
    public final void hideError() {
        errorView.clear();
        errorView.setVisibility(GONE);
    }

    @Override
    public final void showProgress() {
        // Cancels any delayed show still pending, so at most one timer exists and an earlier call
        // cannot fire after a newer one.
        if (progressTimer != null) {
            progressTimer.dispose();
            progressTimer = null;
        }

        // For live streams the progress bar appears only after a short delay
        if (mPresenter.isLive()) {
            progressTimer = Observable.timer(300, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                        @Override
                        public final void accept(Object o) throws Exception {
                            progressBar.setVisibility(VISIBLE);
                            progressTimer = null;
                        }
                    });
        } else {
            progressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public final void hideProgress() {
        // Disposing the pending timer keeps a delayed show from making the bar visible after hide
        // has been called.
        if (progressTimer != null) {
            progressTimer.dispose();
            progressTimer = null;
        }

        progressBar.setVisibility(GONE);
    }

    @Override
    public final void setBackImage(String url) {
        // Recomputes the scale type with the current size before loading, so a new URL uses the
        // scale that fits the current video orientation.
        updateBackScale(backImage, getWidth(), getHeight());
        backImage.load(url);
    }

    public final void setInnerCover(VKImageView view) {
        innerCover = view;
    }

    @Override
    public final WriteContract.WriteView showWriteView(boolean animate) {
    writeView = new WriteView(getContext());
    writeView.setWindow(window);
      writeView.setWrapperForKeyboardPopup(this);
    FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Density.dp(48));
    lp.gravity = Gravity.BOTTOM;
    writeView.setLayoutParams(lp);
    // Index 0 puts the panel behind everything already in the main holder. Later panels added at
    // index 0 go behind it in turn.
    mainHolder.addView(writeView, 0);

    if (animate) {
      writeView.setAlpha(0);
      writeView.animate().alpha(1).setDuration(300).start();
    }

    childViews.add(writeView);
    return writeView;
  }

  @Override
  public final LikeContract.LikeView showBottomPanel(boolean animate) {
    likeAnimationView = new LikeAnimationView(getContext());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Density.dp(150), Density.dp(400));
    lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    lp.bottomMargin = Density.dp(48);
    // The negative right margin shifts the 150 dp wide panel 48 dp past the right edge of the
    // holder.
    lp.rightMargin = Density.dp(-48);
    likeAnimationView.setLayoutParams(lp);
    mainHolder.addView(likeAnimationView, 0);

    childViews.add(likeAnimationView);
    return likeAnimationView;
  }

  @Override
  public final DaContract.DonationAlertsContract showDonationAlerts()
  {
    // Only one alerts popup exists at a time. An existing popup is released and closed before a
    // new one is made.
    if (donationAlerts != null)
    {
      donationAlerts.release();
      donationAlerts.dismiss();
      donationAlerts = null;
    }

    donationAlerts = new DaView(getContext());

    // When the popup is closed by other means, this listener releases it and clears the field.
    donationAlerts.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public final void onDismiss() {
        donationAlerts.release();
        donationAlerts = null;
      }
    });

    // The popup is anchored to topHolder's window and centered in it.
    donationAlerts.showAtLocation(topHolder, Gravity.CENTER, 0, 0);
    return donationAlerts;
  }

  @Override
  public final void hideDonationAlerts()
  {
    if (donationAlerts != null)
    {
      donationAlerts.stop();
      donationAlerts.release();
      donationAlerts.dismiss();
      donationAlerts = null;
    }
  }

  @Override
  public final GiftContract.GiftsListener showGiftsPanel(boolean animate) {
    giftsPanel = new GiftsView(getContext());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.BOTTOM;
    giftsPanel.setLayoutParams(lp);
    // Unlike the other panels, this one is added on top of the existing children of the main
    // holder.
    mainHolder.addView(giftsPanel);

    childViews.add(giftsPanel);
    return giftsPanel;
  }

  @Override
  public final DonationContracts.DonationContainer showTopPanel(boolean animate) {
    addonPanel = new DonationContainerView(getContext());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.BOTTOM;
    // Leaves 64 dp at the top, which is the top bar's area.
    lp.topMargin = Density.dp(64);
    addonPanel.setLayoutParams(lp);
    mainHolder.addView(addonPanel, 0);
    childViews.add(addonPanel);
    return addonPanel;
  }

  @Override
  public final EndScreenContract.EndScreenView showBackPanel(boolean animate) {
    backPanel= new BackPanel(getContext());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.TOP|Gravity.LEFT;
    backPanel.setLayoutParams(lp);
    mainHolder.addView(backPanel, 0);
    childViews.add(backPanel);
    return backPanel;
  }

  @Override
  public final SpectatorsContract.SpectatorsView showTopButton(boolean animate) {
    topSegment = new SpectatorsWidget(getContext());
    // Zero width with weight 1 makes the spectators widget fill whatever width the fixed 48 dp
    // buttons leave in the top bar.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
    lp.weight = 1;
    topSegment.setLayoutParams(lp);
    topHolder.addView(topSegment, 0);

    if (animate) {
      topSegment.setAlpha(0);
      topSegment.animate().alpha(1).setDuration(300).start();
    }
    childViews.add(topSegment);
    return topSegment;
  }

  @Override
  public final AddButtonContract.AddButtonView showAddButton(boolean animate) {
    addButton = new AddImgButtonView(getContext());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Density.dp(48), Density.dp(48));
    lp.weight = 0;
    addButton.setLayoutParams(lp);
    // Every top-bar view is inserted at index 0, so the view added last appears first in the row.
    topHolder.addView(addButton, 0);

    if (animate) {
      addButton.setAlpha(0);
      addButton.animate().alpha(1).setDuration(300).start();
    }
    childViews.add(addButton);
    return addButton;
  }

  @Override
  public final LoadingContract.LoadingView showMainPanel(boolean animate)
  {
    loadingPanel = new LoadingPanel(getContext());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    loadingPanel.setLayoutParams(params);
    mainHolder.addView(loadingPanel, 0);
    childViews.add(loadingPanel);
    return loadingPanel;
  }

  @Override
  public final LiveVideoActions.HighlightButtonContract showHighlightButton(boolean animate) {
    highlightButton = new LiveVideoMenuButton(getContext());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Density.dp(48), Density.dp(48));
    lp.weight = 0;

    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.highlight_circle_white);
    highlightButton.setBackground(drawable);

    highlightButton.setLayoutParams(lp);
    topHolder.addView(highlightButton, 0);

    if (animate) {
      highlightButton.setAlpha(0);
      highlightButton.animate().alpha(1).setDuration(300).start();
    }

    childViews.add(highlightButton);
    return highlightButton;
  }

  @Override
  public final ChatContract.ChatView showChatPanel(boolean animatePanel) {
    chatPanel = new LiveChatView(getContext());
    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.BOTTOM;
    lp.bottomMargin = Density.dp(48);
    chatPanel.setLayoutParams(lp);
    mainHolder.addView(chatPanel, 0);

    childViews.add(chatPanel);
    return chatPanel;
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (activePageProvider != null && activePageProvider.accept(this) && writeView != null)
      writeView.onParentSizeChanged();

    updateBackScale(backImage, w, h);
  }

  // Picks the back image scale type depending on whether the video and the view share orientation
  private void updateBackScale(VKImageView image, int w, int h)
  {
    int videoWidth = mPresenter == null ? 0 : mPresenter.getVideoWidth();
    int videoHeight = mPresenter == null ? 0 : mPresenter.getVideoHeight();

    if (w > h)
    {
      image.setActualScaleType(videoWidth > videoHeight ? ScalingUtils.ScaleType.CENTER_CROP : ScalingUtils.ScaleType.FIT_CENTER);
    }
    else
    {
      image.setActualScaleType(videoHeight > videoWidth ? ScalingUtils.ScaleType.CENTER_CROP : ScalingUtils.ScaleType.FIT_CENTER);
    }
  }

  @Override
  public final boolean isChecked() {
    boolean focused = false;

    if (donationAlerts != null)
    {
      donationAlerts.release();
      donationAlerts.dismiss();
      donationAlerts = null;
      focused = true;
    }

    if (!focused && writeView != null)
      focused = writeView.isChecked();

    if (!focused && giftsPanel != null)
      focused = giftsPanel.isChecked();

    return focused;
  }

  /**
   * Flips controlsVisible and animates the controls to match over 250 ms. The write view slides 80
   * dp down and the top bar 80 dp up when hiding, and both return to their place when shown. The
   * other controls only fade.
   */
  private void toggleControls() {

      controlsVisible = !controlsVisible;
      final boolean show = controlsVisible;

      AccelerateInterpolator int_ = new AccelerateInterpolator();

      if (writeView != null) {
          writeView.animate().alpha(show ? 1 : 0).setInterpolator(int_).setDuration(250).start();
          writeView.animate().translationY(show ? 0 : Density.dp(80)).setInterpolator(int_).setDuration(250).start();
      }

      if (topHolder != null) {
          topHolder.animate().alpha(show ? 1 : 0).setInterpolator(int_).setDuration(250).start();
          topHolder.animate().translationY(show ? 0 : -Density.dp(80)).setInterpolator(int_).setDuration(250).start();
      }

      if (likeAnimationView != null) {
          likeAnimationView.animate().alpha(show ? 1 : 0).setInterpolator(int_).setDuration(250).start();
      }

      if (addonPanel != null) {
          addonPanel.animate().alpha(show ? 1 : 0).setInterpolator(int_).setDuration(250).start();
      }

      if (chatPanel != null) {
          chatPanel.animate().alpha(show ? 1 : 0).setInterpolator(int_).setDuration(250).start();
      }

      if (fadeUp != null) {
          fadeUp.animate().alpha(show ? 0.5f : 0).setInterpolator(int_).setDuration(250).start();
      }

      if (fadeBottom != null) {
          fadeBottom.animate().alpha(show ? 1 : 0).setInterpolator(int_).setDuration(250).start();
      }
  }

  public final void hideBackImage(boolean animated) {
    if (animated) {
      backImage.animate().cancel();
      backImage.animate().alpha(0).setDuration(200).start();
    } else {
      backImage.setAlpha(0);
    }
  }

  public final void resetBackImage() {
    backImage.animate().cancel();
    backImage.setAlpha(1);
  }

  // A short tap toggles the overlay controls unless it hit a child view or closed a popup
  private void handleTap(MotionEvent event)
  {
    if (Math.abs(touchStartX - event.getRawX()) < touchSlop &&
            Math.abs(touchStartY - event.getRawY()) < touchSlop)
    {
      if (!controlsVisible)
      {
          toggleControls();
      }else if (!ViewHitTester.hitTest(event.getRawX(), event.getRawY(), this) && !isChecked())
      {
        toggleControls();
      }
    }

    // Clears the start point so a later move treats the next gesture as new.
    touchStartY = 0;
    touchStartX = 0;
  }

  @Override
  public final boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean parentRet = false;
    boolean ret = false;

    switch (ev.getActionMasked())
    {
      // While the controls are hidden, the gesture is intercepted from touch-down, so children get
      // no touches and onTouchEvent handles the tap.
      case MotionEvent.ACTION_DOWN:
        touchStartY = ev.getRawY();
        touchStartX = ev.getRawX();
        ret = !controlsVisible;
        break;
      case MotionEvent.ACTION_MOVE:
        // A zero start point means the down event was not seen, so the first move event becomes
        // the start of the gesture.
        if (touchStartY == 0)
        {
          touchStartY = ev.getRawY();
          touchStartX = ev.getRawX();
        }
        break;
      case MotionEvent.ACTION_UP:
        handleTap(ev);
        break;
      // Multi-touch, outside and cancel events clear the start point so the gesture cannot count
      // as a tap.
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_OUTSIDE:
      case MotionEvent.ACTION_CANCEL:
        touchStartY = 0;
        touchStartX = 0;
        break;
    }

    if (ret)
    {
      parentRet = true;
    }else{
      parentRet = super.onInterceptTouchEvent(ev);
    }

    return parentRet;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    boolean parentRet = false;
    boolean ret = false;

    switch (event.getAction())
    {
      // Returns true on touch-down so this view keeps receiving the rest of the gesture, including
      // the up event that triggers handleTap.
      case MotionEvent.ACTION_DOWN:
        touchStartY = event.getRawY();
        touchStartX = event.getRawX();
        ret = true;
        break;
      case MotionEvent.ACTION_MOVE:
        if (touchStartY == 0)
        {
          touchStartY = event.getRawY();
          touchStartX = event.getRawX();
        }
        break;
      case MotionEvent.ACTION_UP:
        handleTap(event);
        break;
      case MotionEvent.ACTION_CANCEL:
        touchStartY = 0;
        touchStartX = 0;
        break;
    }

    if (ret)
    {
      parentRet = true;
    }else{
      parentRet = super.onTouchEvent(event);
    }

    return parentRet;
  }

  @Nullable
  @Override
  public final Drawable getForeground() {
    return super.getForeground();
  }

  @Override
  public final void setForeground(Drawable foreground) {
    super.setForeground(foreground);
  }

  public final void setActivePageProvider(LiveSwipeFilter provider)
  {
    activePageProvider = provider;
  }

  public final Window getHostWindow() {
    return window;
  }

  public final void setWindow(Window window) {
    this.window = window;
  }

  public final ViewGroup getDonationAlertsContainer() {
    return null;
  }

  /**
   * Chat may be shown only while the write view has no active input and the gifts panel does not
   * report isGiftsHidden. A panel that is missing does not block chat.
   */
  public final boolean canShowChat() {
    return (writeView == null || !writeView.isInputActive()) && (giftsPanel == null || !giftsPanel.isGiftsHidden());
  }
}
