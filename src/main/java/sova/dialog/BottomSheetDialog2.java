/*
 * Shows caller content in a bottom sheet inside a full-screen AppCompat dialog, with a toolbar
 * that fades in near full expansion and optional header and top views. Every setContentView
 * overload goes through buildContent, which inflates a fresh coordinator layout, attaches the
 * sheet behavior and re-parents views set earlier. Setters called before content exists only store
 * their values, and buildContent applies them. The behavior's hideable flag follows cancelable, so
 * a swipe down that reaches the hidden state cancels the dialog. onStop remembers whether the
 * sheet was expanded, and onStart restores that state.
 */
package sova.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.vk.core.ui.VkBottomSheetBehavior;
import com.vk.core.util.Screen;

import sova.x.R;

public final class BottomSheetDialog2
        extends AppCompatDialog {

    /**
     * Optional view pinned to the bottom of the coordinator above the sheet. The slide callback
     * shifts it down so it follows the sheet as the sheet goes lower.
     */
    private View topView;
    /**
     * Optional header added into the sheet; it fades out as the toolbar fades in.
     */
    private View headerContent;

    private CoordinatorLayout coordinatorLayout;

    private ViewGroup bottomSheetView;

    private VkBottomSheetBehavior<ViewGroup> behavior;

    /**
     * Package-private because the anonymous listeners read it. buildContent copies it into the
     * behavior's hideable flag.
     */
    boolean cancelable = true;
    private boolean cancelOnTouchOutside = true;
    /**
     * Becomes true once cancelOnTouchOutside holds a real value, either set explicitly or read
     * from the theme on the first outside tap.
     */
    private boolean closeOnTouchOutsideResolved;
    private int maxWidth;
    private View headerShadow;
    private View headerBackground;
    private FrameLayout contentContainer;
    private Toolbar toolbar;
    /**
     * Kept non-null by setSheetTitle; while it is empty, onSlide keeps the toolbar hidden.
     */
    private String title = "";

    /**
     * -1 means unset: updatePeekHeight ignores any value that is not positive.
     */
    private int peekHeight = -1;
    /**
     * Sheet state that onStart applies. onStop saves it, and it is only ever expanded or
     * collapsed.
     */
    private int collapsedState = BottomSheetBehavior.STATE_COLLAPSED;
    private VkBottomSheetBehavior.BottomSheetCallback sheetCallback
            = new VkBottomSheetBehavior.BottomSheetCallback() {
        @Override
        public final void onStateChanged(@NonNull View bottomSheet,
                                    int newState) {
            // Hiding is possible only while the behavior is hideable, which follows cancelable.
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                cancel();
        }

        @Override
        public final void onSlide(@NonNull View bottomSheet,
                                   float slideOffset) {
            // Below 80% expansion the header stays fully shown and the toolbar stays invisible,
            // and an empty title keeps it that way at any offset.
            if (slideOffset < 0.8f || title.isEmpty()) {
                toolbar.setAlpha(0f);
                toolbar.setVisibility(View.INVISIBLE);
                if (headerContent != null) {
                    headerContent.setAlpha(1f);
                    headerContent.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        headerShadow.setVisibility(View.INVISIBLE);
                }
            } else {
                // Maps offsets 0.8..1.0 onto alpha 0..1. For example, 0.9 gives about 0.5, so
                // toolbar and header are each half visible. At full expansion alpha reaches 1 and
                // the header becomes INVISIBLE.
                float alpha = (slideOffset - 0.80f) / 0.19999999f;
                toolbar.setAlpha(alpha);
                toolbar.setVisibility(View.VISIBLE);

                if (headerContent != null) {
                    headerContent.setAlpha(1f - alpha);
                    headerContent.setVisibility(alpha >= 1f ? View.INVISIBLE : View.VISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        headerShadow.setVisibility(alpha == 0f ? View.INVISIBLE : View.VISIBLE);
                }
            }

            if (topView != null) {
                // The top view rests with its bottom at the coordinator's bottom, so its resting
                // top is coordinatorHeight - height. For example, with a height of 1000 and a 100
                // px view, a sheet top of 950 gives diff 50. The view moves down 50, so its top
                // lines up with the sheet's top. While the sheet top is at 900 or above, the view
                // stays in place.
                int diff = bottomSheet.getTop() + topView.getHeight() - coordinatorLayout.getHeight();
                if (diff > 0) {
                    topView.setTranslationY(diff);
                } else {
                    topView.setTranslationY(0);
                }
            }
        }
    };

    public BottomSheetDialog2(@NonNull Context context,
                              @StyleRes int theme) {
        // A theme of 0 falls back to the context's bottomSheetDialogTheme attribute.
        super(context, theme == 0
                ? resolveBottomSheetTheme(context)
                : theme);
        // Requested in the constructor because a window feature must be requested before any
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Uses the theme attribute's resource when it resolves, and otherwise the design library's
     * light bottom sheet style.
     */
    private static int resolveBottomSheetTheme(Context context) {
        TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, outValue, true))
            return outValue.resourceId;
        return R.style.Theme_Design_Light_BottomSheetDialog;
    }

    /**
     * Can be called before or after content is built, because updatePeekHeight waits until a
     * behavior exists.
     */
    public final void setPeekHeight(int height) {
        peekHeight = height;
        updatePeekHeight();
    }

    /**
     * A value of 0 or less, or one wider than the screen, leaves the current widths alone.
     */
    public final void setMaxWidth(int value) {
        maxWidth = value;
        applyMaxWidth();
    }

    /**
     * Null becomes "", so onSlide can call title.isEmpty() without a null check.
     */
    public final void setSheetTitle(String title) {
        this.title = title == null ? "" : title;
        if (toolbar != null)
            toolbar.setTitle(this.title);
    }

    /**
     * Wraps the view's params in CoordinatorLayout params with bottom-centre gravity, keeping the
     * caller's size or defaulting to full width and wrap height. Before content exists the view is
     * only stored, and buildContent adds it later.
     */
    public final void setTopView(@NonNull View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        CoordinatorLayout.LayoutParams layoutParams;
        if (params == null) {
            layoutParams = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new CoordinatorLayout.LayoutParams(params);
        }
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        view.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setElevation(100f);

        topView = view;

        if (coordinatorLayout != null)
            coordinatorLayout.addView(view);

        applyMaxWidth();
    }

    /**
     * Stored always, and added now only if the sheet already exists. Otherwise buildContent adds
     * it.
     */
    public final void setHeaderContent(@NonNull View view) {
        headerContent = view;
        if (bottomSheetView != null)
            addHeaderContent(view);
    }

    /**
     * Shows the header background, and shows the shadow view only below API 21. It also pushes the
     * content container down by one action bar height so the header does not cover it.
     */
    private void addHeaderContent(@NonNull View headerContent) {
        bottomSheetView.addView(headerContent);
        headerBackground.setVisibility(View.VISIBLE);
        headerShadow.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? View.GONE
                : View.VISIBLE);
        ((ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams()).topMargin = getActionBarSize();
    }

    /**
     * Sizes the window to fill the screen so the coordinator layout can cover it, including the
     * touch_outside area.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public final void setContentView(@LayoutRes int layoutResId) {
        super.setContentView(buildContent(layoutResId, null, null));
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(buildContent(0, view, null));
    }

    @Override
    public final void setContentView(View view,
                                     ViewGroup.LayoutParams params) {
        super.setContentView(buildContent(0, view, params));
    }

    /**
     * Only a real change is forwarded to the behavior, so hiding by swipe is turned on or off
     * together with cancelability.
     */
    @Override
    public final void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        if (this.cancelable != cancelable) {
            this.cancelable = cancelable;
            if (behavior != null)
                behavior.setHideable(cancelable);
        }
    }

    @Override
    protected final void onStart() {
        // Restores the state saved in onStop, which is collapsed on the first show.
        super.onStart();
        if (behavior != null)
            behavior.setState(collapsedState);
    }

    @Override
    protected final void onStop() {
        // Any state other than expanded, such as dragging or settling, is saved as collapsed.
        if (behavior != null) {
            int state = behavior.getState();
            collapsedState = state == BottomSheetBehavior.STATE_EXPANDED
                    ? state
                    : BottomSheetBehavior.STATE_COLLAPSED;
        }
        super.onStop();
    }

    @Override
    public final void setCanceledOnTouchOutside(boolean cancel) {
        // Turning outside-tap cancel on also forces cancelable on, because the outside-tap handler
        // only acts when cancelable is true.
        super.setCanceledOnTouchOutside(cancel);
        if (cancel && !cancelable)
            setCancelable(true);

        cancelOnTouchOutside = cancel;
        closeOnTouchOutsideResolved = true;
    }

    /**
     * Builds a new hierarchy on each call and replaces the fields that pointed to the old one. A
     * layout id is inflated only when no view is given, and the content goes in at index 0 of the
     * container.
     */
    private View buildContent(int layoutResId,
                              View content,
                              ViewGroup.LayoutParams params) {
        coordinatorLayout = (CoordinatorLayout) View.inflate(getContext(), R.layout.dialog_bottom_sheet, null);

        toolbar = (Toolbar) coordinatorLayout.findViewById(R.id.toolbar);
        // The cancel icon is tinted with MULTIPLY and wired to cancel(). The toolbar starts
        // INVISIBLE until onSlide fades it in.
        toolbar.setNavigationIcon(new BitmapDrawable(getContext().getResources(),
                BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.ic_cancel_20)));
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(toolbar.getContext(), R.color.picker_dark_icon), PorterDuff.Mode.MULTIPLY);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                cancel();
            }
        });
        toolbar.setTitle(title);
        toolbar.setVisibility(View.INVISIBLE);

        if (layoutResId != 0 && content == null) {
            content = getLayoutInflater().inflate(layoutResId, coordinatorLayout, false);
        }

        bottomSheetView = (ViewGroup) coordinatorLayout.findViewById(R.id.design_bottom_sheet);
        headerBackground = bottomSheetView.findViewById(R.id.header_background);
        headerShadow = bottomSheetView.findViewById(R.id.header_shadow);
        contentContainer = (FrameLayout) coordinatorLayout.findViewById(R.id.fl_container);

        // Views set earlier are moved from any previous hierarchy into the new one.
        if (topView != null) {
            removeFromParent(topView);
            coordinatorLayout.addView(topView);
        }
        if (headerContent != null) {
            removeFromParent(headerContent);
            addHeaderContent(headerContent);
        }

        // Behavior settings are applied only after the views exist, so peek height and max width
        // set earlier take effect here.
        behavior = VkBottomSheetBehavior.from(bottomSheetView);
        behavior.setBottomSheetCallback(sheetCallback);
        behavior.setHideable(cancelable);
        updatePeekHeight();
        applyMaxWidth();

        if (params == null) {
            contentContainer.addView(content, 0);
        } else {
            contentContainer.addView(content, 0, params);
        }
        coordinatorLayout.findViewById(R.id.touch_outside)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Outside taps do nothing while the dialog is not cancelable or not
                        // showing.
                        if (cancelable && isShowing()) {
                            // read windowCloseOnTouchOutside from the theme once, unless set explicitly
                            if (!closeOnTouchOutsideResolved) {
                                TypedArray attr = getContext().obtainStyledAttributes(new int[]{android.R.attr.windowCloseOnTouchOutside});
                                cancelOnTouchOutside = attr.getBoolean(0, true);
                                attr.recycle();
                                closeOnTouchOutsideResolved = true;
                            }
                            if (cancelOnTouchOutside)
                                cancel();
                        }
                    }
                });

        // Offers the accessibility dismiss action only while cancelable, matching the swipe and
        // outside-tap rules.
        ViewCompat.setAccessibilityDelegate(bottomSheetView, new AccessibilityDelegateCompat() {
            @Override
            public final void onInitializeAccessibilityNodeInfo(View host,
                                                                AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (cancelable) {
                    info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS);
                    info.setDismissable(true);
                } else {
                    info.setDismissable(false);
                }
            }

            @Override
            public final boolean performAccessibilityAction(View host,
                                                            int action,
                                                            Bundle args) {
                if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && cancelable) {
                    cancel();
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
        return coordinatorLayout;
    }

    /**
     * The peek height is measured below the toolbar. For example, a peek of 300 px with a 56 dp
     * action bar at density 3 (168 px) gives 468 px.
     */
    private void updatePeekHeight() {
        if (behavior != null && peekHeight > 0)
            behavior.setPeekHeight(peekHeight + getActionBarSize());
    }

    /**
     * Returns 0 when the theme has no actionBarSize, so the margin and peek then get no extra
     * space.
     */
    private int getActionBarSize() {
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, getContext().getResources().getDisplayMetrics());
        else
            return 0;
    }

    private static void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Changes layout param widths in place. For example, maxWidth 600 on a 1080 px screen sets
     * both widths to 600, while on a 540 px screen nothing changes.
     */
    private void applyMaxWidth() {
        if (maxWidth > 0 && Screen.width() >= maxWidth) {
            if (bottomSheetView != null)
                bottomSheetView.getLayoutParams().width = maxWidth;
            if (topView != null)
                topView.getLayoutParams().width = maxWidth;
        }
    }
}
