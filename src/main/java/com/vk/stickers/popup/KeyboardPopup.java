/*
 * Shows a popup window sized like the soft keyboard at the bottom of a parent view, or in
 * drop-down mode (the default on tablets) a fixed-size bubble under an anchor view. show() waits
 * until the window's decor view is attached and hides the keyboard first when needed. It then
 * places the popup and, in keyboard mode, pads the parent's bottom by the popup height.
 * Layout-change and detach listeners on the parent keep the popup in step or dismiss it. A static
 * per-parent counter lets dismiss clear the padding only when the last popup over that parent
 * closes. A main-thread handler carries the delayed show and padding steps.
 */
package com.vk.stickers.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.vk.core.util.DefaultMap;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.Screen;
import com.vk.core.vc.KeyboardController;
import com.vk.extensions.ViewKt;
import com.vk.stickers.R;

public final class KeyboardPopup {
  /**
   * Fixed size of the drop-down bubble, converted from dp to pixels once when the class loads.
   */
  public static final int POPUP_WIDTH = Screen.dp(350);
  public static final int POPUP_HEIGHT = Screen.dp(260);
  // Number of popups currently shown over each parent view.
  private static final DefaultMap<View, Integer> viewCounts = new DefaultMap<>(0);

  /**
   * Used by the shorter constructors, so the popup takes the current keyboard height.
   */
  private static final HeightProvider defaultHeightProvider = new HeightProvider() {
    @Override
    public final int getHeight() {
      return KeyboardController.getKeyboardHeight();
    }
  };

  /**
   * Anchor for drop-down mode, set through setAnchor and read by ArrowPositionTask; show() in that
   * mode needs it to be non-null.
   */
  android.view.View anchorView;
  private final Activity activity;

  final View popupContentView;
  private final View parentView;
  private final boolean useDropDown;
  /**
   * Window whose decor view hosts the popup and whose tree observer blocks drawing; it falls back
   * to the activity's window.
   */
  private Window window;
  private final InputMethodManager inputMethodManager;
  private final HeightProvider heightProvider;
  private PopupWindow popupWindow;
  private int bubbleColor;
  @Nullable private ViewTreeObserver viewTreeObserver;
  /**
   * Snapshots taken on show; onLayoutChanged dismisses the popup when the orientation or the
   * keyboard visibility no longer matches them.
   */
  private boolean wasLandscape = false;
  private boolean keyboardWasVisible = false;
  private int animationStyle = R.style.keyboard_pop_up_animation;
  private DismissListener dismissListener;
  private boolean outsideTouchable = true;
  private StateListener stateListener;

  /**
   * Screen coordinates filled by getLocationOnScreen, kept as fields so ArrowPositionTask can read
   * them.
   */
  final int[] anchorLocation = { 0, 0 };
  final int[] popupLocation = { 0, 0 };

  /* package */ final BubbleArrowDrawable bubbleDrawable = new BubbleArrowDrawable(bubbleColor);

  /**
   * True while preDrawListener is registered, so it is added only once however many zero-delay
   * padding calls arrive.
   */
  private boolean preDrawPending = false;

  private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Only a horizontal shift or a change of bottom triggers an update, such as the parent's
      // bottom rising when the keyboard opens; a change of top or right alone is ignored.
      if (left != oldLeft || bottom != oldBottom) {
        onLayoutChanged();
      }
    }
  };

  private final View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
    @Override
    public final void onViewAttachedToWindow(View v) {
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
      // Closing on detach keeps the popup and the parent's padding from outliving the parent.
      dismiss();
    }
  };

  // Suppresses drawing until the pending padding has been applied.
  private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
    @Override
    public final boolean onPreDraw() {
      return false;
    }
  };

  /**
   * All delayed work runs on this handler; applyPadding and dismiss clear every queued message on
   * it, showPopupTask included.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable showPopupTask = new Runnable() {
    @Override
    public final void run() {
      showPopup();
    }
  };

  /**
   * The public constructors all funnel here, and a null window means the activity's own window.
   */
  private KeyboardPopup(@NonNull Activity activity, @NonNull View parentView, @NonNull View popupContentView, @Nullable Window window, boolean useDropDown, @NonNull HeightProvider heightProvider) {
    this.activity = activity;
    this.popupContentView = popupContentView;
    this.parentView = parentView;

    if (window == null) {
      this.window = activity.getWindow();
    } else {
      this.window = window;
    }

    inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

    this.useDropDown = useDropDown;
    this.heightProvider = heightProvider;
  }

  public KeyboardPopup(@NonNull Activity activity, @NonNull View parentView, @NonNull View popupContentView, boolean useDropDown, @NonNull HeightProvider heightProvider) {
    this(activity, parentView, popupContentView, null, useDropDown, heightProvider);
  }

  public KeyboardPopup(@NonNull Activity activity, @NonNull View parentView, @NonNull View popupContentView, @Nullable Window window) {
    this(activity, parentView, popupContentView, window, Screen.isTablet(activity), defaultHeightProvider);
  }

  public KeyboardPopup(@NonNull Activity activity, @NonNull View parentView, @NonNull View popupContentView) {
    this(activity, parentView, popupContentView, Screen.isTablet(activity), defaultHeightProvider);
  }

  /**
   * Clearing the cached bitmap makes the next draw repaint the bubble in the new colour.
   */
  public final void setAnchor(@Nullable View anchor, int bubbleColor) {
    this.anchorView = anchor;
    this.bubbleColor = bubbleColor;
    bubbleDrawable.paint.setColor(bubbleColor);
    bubbleDrawable.cache = null;
  }

  public final void toggle() {
    if (isShowing()) {
      dismiss();
    } else {
      show();
    }
  }

  public final void show() {
    if (isShowing()) {
      return;
    }

    // Drops any show still waiting for the keyboard to close, so at most one is pending.
    handler.removeCallbacks(showPopupTask);

    final View decorView = window.getDecorView();

    // Without an attached decor view the popup has no window token, so show is retried once it
    // attaches.
    if (!decorView.isAttachedToWindow()) {
      ViewKt.runWhenAttached(decorView, new Runnable() {
        @Override
        public final void run() {
          show();
        }
      });
      return;
    }

    // Created once and reused across shows; the dismiss listener forwards to whichever listener is
    // set when the dismiss happens.
    if (popupWindow == null) {
      popupWindow = new PopupWindow(popupContentView);

      popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public final void onDismiss() {
          if (dismissListener != null) {
            dismissListener.onDismiss();
          }
        }
      });
    }

    wasLandscape = Screen.isLandscape(activity);
    keyboardWasVisible = KeyboardController.isKeyboardVisible();

    // Both listeners are removed again in dismiss.
    parentView.addOnLayoutChangeListener(layoutChangeListener);
    parentView.addOnAttachStateChangeListener(attachStateListener);

    if (useDropDown) {
      if (popupWindow == null) throw new IllegalStateException();

      popupWindow.setAnimationStyle(-1);
      popupWindow.setWidth(POPUP_WIDTH);
      popupWindow.setHeight(POPUP_HEIGHT);
      popupWindow.setBackgroundDrawable(bubbleDrawable);
      popupWindow.setOutsideTouchable(outsideTouchable);
      // Centres the bubble under the anchor: with a 700 px popup and a 100 px anchor the x offset
      // is -(350 - 50) = -300.
      popupWindow.showAsDropDown(anchorView,  - (popupWindow.getWidth() / 2 - anchorView.getWidth() / 2), 0);

      // Read after showing, so ArrowPositionTask can compare it with the popup's own position.
      anchorView.getLocationOnScreen(anchorLocation);

      window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

      // If the bubble is taller than the visible area, hiding the keyboard frees room for it.
      if (popupWindow.getHeight() > visibleFrame.height()) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
          inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
      }

      // Deferred to pre-draw because the content's screen position is known only once it is laid
      // out.
      ViewKt.runOnPreDraw(popupContentView, new ArrowPositionTask(this));
    } else {
      int keyboardHeight = KeyboardController.getKeyboardHeight();
      // When the provider reports less than the keyboard's height, the keyboard is hidden first
      // and the popup is shown 160 ms later.
      boolean waitForKeyboardClose = KeyboardController.isKeyboardVisible() && heightProvider.getHeight() < keyboardHeight;
      if (waitForKeyboardClose) {
        KeyboardUtils.hideKeyboard((Context) activity);
        handler.postDelayed(showPopupTask, 160);
      } else {
        showPopup();
      }
    }
  }


  /**
   * Reached directly or through showPopupTask; by then show() has created popupWindow.
   */
  private void showPopup() {
    if (popupWindow == null) {
      throw new IllegalStateException();
    }

    // Counted only in keyboard mode; dismiss decrements it to find the last popup over this
    // parent.
    viewCounts.put(parentView, viewCounts.get(parentView) + 1);

    int totalKeyboardHeight = heightProvider.getHeight();

    boolean isKeyboardShowing = KeyboardController.isKeyboardVisible();
    keyboardWasVisible = isKeyboardShowing;
    // Over an open keyboard the popup appears without animation and the parent gets no padding.
    // Otherwise the popup animates in and padding equal to its height follows after 160 ms. For
    // example, with the keyboard closed and a height of 800, the delay is 160 and the padding is
    // 800.
    int animationStyleId = isKeyboardShowing ? 0 : animationStyle;
    int hideAnimationDuration = animationStyleId == 0 ? 0 : 160;
    int paddingBottom = isKeyboardShowing ? 0 : totalKeyboardHeight;

    popupWindow.setHeight(totalKeyboardHeight);
    popupWindow.setWidth(Screen.getWidth());

    View view = window.getDecorView();
    popupWindow.setAnimationStyle(animationStyleId);
    popupWindow.showAtLocation(view, Gravity.START | Gravity.TOP, 0, computePopupY());

    animationStyle = R.style.keyboard_pop_up_animation;

    applyPadding(paddingBottom, hideAnimationDuration);

    // Notified after the popup is placed and its padding step is scheduled.
    if (stateListener != null) {
      stateListener.onShown(isKeyboardShowing, this);
    }
  }

  /**
   * Also called from layoutChangeListener; drop-down bubbles do not follow the parent's layout.
   */
  public final void onLayoutChanged() {
    if (useDropDown) return;
    if (!isShowing()) return;

    boolean isKeyboardShowing = KeyboardController.isKeyboardVisible();
    int totalKeyboardHeight = heightProvider.getHeight();

    boolean showStateChanged = keyboardWasVisible != isKeyboardShowing;
    boolean orientationChanged = wasLandscape != Screen.isLandscape(activity);

    // A change of keyboard visibility or orientation since the show closes the popup instead of
    // resizing it.
    if (showStateChanged || orientationChanged) {
      dismiss();
    } else {
      // Otherwise the popup is kept at the parent's bottom edge with the current height and
      // re-padded with no delay.
      popupWindow.update(0, computePopupY(), Screen.getWidth(), totalKeyboardHeight);
      applyPadding(isKeyboardShowing ? 0 : totalKeyboardHeight, 0);
      wasLandscape = Screen.isLandscape(activity);
    }
  }

  /**
   * A zero delay blocks drawing until the runnable has applied the padding, so no frame shows the
   * popup with stale padding; a nonzero delay lets frames draw in the meantime.
   */
  private void applyPadding(final int paddingBottom, int delay) {
    if (delay == 0 && !preDrawPending) {
      preDrawPending = true;
      getTreeObserver().addOnPreDrawListener(preDrawListener);
    }
    // Cancels earlier padding runnables and any pending showPopupTask, so the latest padding
    // request wins.
    handler.removeCallbacksAndMessages(null);

    handler.postDelayed(new Runnable() {
      @Override
      public final void run() {
        getTreeObserver().removeOnPreDrawListener(preDrawListener);
        preDrawPending = false;

        parentView.setPadding(0, 0, 0, paddingBottom);

        // Clears the animation style once the popup is in place; dismiss sets the style back
        // before closing so the exit animates.
        popupWindow.setAnimationStyle(0);
        popupWindow.update();
      }
    }, delay);
  }

  public final boolean isShowing() {
    return popupWindow != null && popupWindow.isShowing();
  }

  public final void dismiss() {
    if (!isShowing()) return;

    // Unblocks drawing and drops pending padding work before closing.
    getTreeObserver().removeOnPreDrawListener(preDrawListener);
    preDrawPending = false;
    handler.removeCallbacksAndMessages(null);

    parentView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);

    parentView.removeOnLayoutChangeListener(layoutChangeListener);
    parentView.removeOnAttachStateChangeListener(attachStateListener);
    // update() makes the restored style take effect before dismiss runs.
    popupWindow.setAnimationStyle(R.style.keyboard_pop_up_animation);
    popupWindow.update();
    popupWindow.dismiss();

    // Makes getTreeObserver fetch a fresh observer next time.
    viewTreeObserver = null;

    // Drop-down shows never go through showPopup, so they hold no count and no padding.
    if (useDropDown) return;

    // Decrements the parent's count; a result of 1 from put marks the last popup over that parent,
    // whose padding is then cleared at once.
    boolean lastViewInGroup = viewCounts.put(parentView, viewCounts.get(parentView) - 1) == 1;

    if (lastViewInGroup) {
      applyPadding(0, 0);
    }

    if (stateListener != null) {
      stateListener.onHidden(this);
    }
  }

  /**
   * Y of the popup's top: the parent's bottom while the keyboard is open, otherwise the parent's
   * bottom minus the popup height, e.g. 1920 - 800 = 1120. Before Lollipop the screen height
   * replaces the parent's bottom.
   */
  private int computePopupY() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      if (KeyboardController.isKeyboardVisible()) {
        return Screen.getHeight();
      } else {
        return Screen.getHeight() - heightProvider.getHeight();
      }
    } else if (KeyboardController.isKeyboardVisible()) {
      return parentView.getBottom();
    } else {
      return parentView.getBottom() - heightProvider.getHeight();
    }
  }

  public final void setStateListener(StateListener listener) {
    this.stateListener = listener;
  }

  public final void setDismissListener(DismissListener listener) {
    this.dismissListener = listener;
  }

  public final void disableOutsideTouch(boolean bool){
    outsideTouchable = false;
  }
  /**
   * Caches the decor view's observer and fetches it again once it is no longer alive, since a dead
   * observer throws when used.
   */
  private ViewTreeObserver getTreeObserver() {
    if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
      return viewTreeObserver;
    }

    viewTreeObserver = window.getDecorView().getViewTreeObserver();

    return viewTreeObserver;
  }

  /**
   * Reused buffer for the visible display frame in drop-down mode.
   */
  private final Rect visibleFrame = new Rect();

  public interface DismissListener {
    void onDismiss();
  }

  public interface StateListener {
    void onShown(boolean keyboardShown, KeyboardPopup popup);

    void onHidden(KeyboardPopup popup);
  }

  /**
   * Supplies the popup height in keyboard mode.
   */
  public interface HeightProvider {
    int getHeight();
  }

  /**
   * Bubble background with a shadow and a downward arrow at arrowX. It is rendered into a bitmap
   * and redrawn from that bitmap until the size changes or the cache is cleared.
   */
  final static class BubbleArrowDrawable extends Drawable {
    private final static int inset = Screen.dp(5);
    private final static int arrowHeight = Screen.dp(7);

    private Bitmap cache = null;
    /**
     * Arrow tip x in drawable coordinates; 200 until setArrowOffset is called.
     */
    private int arrowX = 200;

    private final Rect bounds = new Rect();
    private Paint paint = new Paint();

    public BubbleArrowDrawable(int bubbleColor) {
      paint.setColor(bubbleColor);
      paint.setShadowLayer(Screen.dp(4), 0, Screen.dp(1), 0x55000000);
      paint.setAntiAlias(true);
    }

    @Override
    public final void draw(Canvas canvas) {
      copyBounds(bounds);

      if (cache == null || bounds.width() != cache.getWidth() || bounds.height() != cache.getHeight()) {
        cache = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);

        Canvas cacheCanvas = new Canvas(cache);
        Rect innerRect = new Rect(bounds);

        innerRect.offsetTo(0, 0);
        // Leaves an inset margin on every side for the shadow and reserves arrowHeight at the
        // bottom for the arrow.
        innerRect.inset(inset, inset);
        innerRect.bottom -= arrowHeight;

        Path cachePath = new Path();

        cachePath.addRect(new RectF(innerRect), Path.Direction.CW);
        // Triangle 2 × arrowHeight wide on the rectangle's bottom edge, with its tip arrowHeight
        // below that edge at arrowX.
        cachePath.moveTo(arrowX - arrowHeight, innerRect.bottom);
        cachePath.lineTo(arrowX, innerRect.bottom + arrowHeight);
        cachePath.lineTo(arrowX + arrowHeight, innerRect.bottom);
        cachePath.close();

        cacheCanvas.drawPath(cachePath, paint);
      }

      // Only four border bands are copied: the top inset band, the bottom band that holds the
      // arrow, and the left and right bands; the interior between them is not drawn here.
      canvas.drawBitmap(cache, new Rect(0, 0, bounds.width(), inset), new Rect(bounds.left, bounds.top, bounds.right, bounds.top + inset), paint);
      canvas.drawBitmap(cache, new Rect(0, bounds.height() - inset - arrowHeight, bounds.width(), bounds.height()), new Rect(bounds.left, bounds.bottom - inset - arrowHeight, bounds.right, bounds.bottom), paint);
      canvas.drawBitmap(cache, new Rect(0, inset, inset, bounds.bottom - inset - arrowHeight), new Rect(bounds.left, bounds.top + inset, bounds.left  + inset, bounds.bottom - inset - arrowHeight), paint);
      canvas.drawBitmap(cache, new Rect(bounds.width() - inset, inset, bounds.width(), bounds.bottom - inset - arrowHeight), new Rect(bounds.right - inset, bounds.top + inset, bounds.right, bounds.bottom - inset - arrowHeight), paint);
    }

    public final void setArrowOffset(int offset) {
      // Adds 5 dp, the same as inset, to shift the offset from content coordinates to drawable
      // coordinates, since getPadding places the content inset from the left.
      arrowX = offset + Screen.dp(5);
      cache = null;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final boolean getPadding(Rect padding) {
      // Keeps the content inside the bubble, clear of the shadow margin and the arrow.
      padding.set(inset, inset, inset, inset + arrowHeight);
      return true;
    }

    @Override
    public final int getOpacity() {
      // The shadow and the margins leave transparent pixels.
      return PixelFormat.TRANSLUCENT;
    }
  }
}
