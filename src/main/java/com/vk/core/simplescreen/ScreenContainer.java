/*
 * Hosts a stack of Screen2 instances inside a FrameLayout, showing the top screen's view and
 * keeping each screen's lifecycle in step with the stack. push pauses and hides the current top,
 * attaches and resumes the new screen, then appends it. pop destroys and detaches the top, then
 * re-shows and resumes the screen beneath. The Activity resolved from the context supplies the
 * LayoutInflater for screen views, and the DismissListener is told when the stack empties through
 * pop or a back press. screenMode is remembered and forwarded to each pushed screen and to the top
 * screen when it changes.
 */
package com.vk.core.simplescreen;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vk.core.util.KeyboardUtils;

import java.util.ArrayList;

import sova.app.utils.ActivityUtils;

public class ScreenContainer extends FrameLayout {

    protected Activity activity;
    /**
     * The last element is the top, visible screen.
     */
    private final ArrayList<Screen2> screenStack = new ArrayList<>();
    private DismissListener dismissListener;
    private int screenMode;

    public ScreenContainer(@NonNull Context context) {
        super(context);
        resolveActivity(context);
    }

    public ScreenContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        resolveActivity(context);
    }

    public ScreenContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resolveActivity(context);
    }

    private void resolveActivity(Context context) {
        activity = ActivityUtils.getActivity(context);
    }

    public void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * The isResumed check keeps onResume from firing twice when the host resumes a screen that
     * push or pop already resumed.
     */
    public final void resumeCurrent() {
        final Screen2 currentScreen = getCurrentScreen();
        if (currentScreen != null && !currentScreen.isResumed()) {
            currentScreen.onResume();
        }
    }

    public final void pauseCurrent() {
        final Screen2 currentScreen = getCurrentScreen();
        if (currentScreen != null) {
            currentScreen.onPause();
        }
    }

    /**
     * Removes from the top down, so screens are paused, detached and destroyed in reverse push
     * order. The activity is dropped afterward.
     */
    public final void clear() {
        while (!screenStack.isEmpty()) {
            removeScreen(screenStack.get(screenStack.size() - 1));
        }
        activity = null;
    }

    public final boolean handleBackPress() {
        // Three outcomes. A top screen that does not consume the press is popped and true is
        // returned. One that consumes it also gives true. With an empty stack the listener is
        // notified, and false tells the caller to close.
        if (getCurrentScreen() != null && !getCurrentScreen().handleBackPress()) {
            pop();
            return true;
        }

        if (getCurrentScreen() != null) {
            return true;
        }

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        return false;
    }

    public final void setScreenMode(int screenMode) {
        this.screenMode = screenMode;
        if (getCurrentScreen() != null) {
            getCurrentScreen().onScreenModeChanged(screenMode);
        }
    }

    public final void push(Screen2 screen) {
        // The old top is paused and hidden before the new screen attaches. Attaching first lets a
        // view cached for another container be discarded before obtainView runs. The screen joins
        // the stack only after its view is added and resumed.
        deactivate(getCurrentScreen());
        screen.attachContainer(this);
        addView(screen.obtainView(activity.getLayoutInflater()));
        screen.onResume();
        screen.onScreenModeChanged(screenMode);
        screenStack.add(screen);
    }

    public final void pop() {
        if (screenStack.size() > 0) {
            removeScreen((screenStack.get(screenStack.size() - 1)));

            if (screenStack.size() > 0) {
                final Screen2 screen = screenStack.get(screenStack.size() - 1);

                // Every child is hidden first and then only the new top is made visible, so
                // leftover views cannot show through the FrameLayout.
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setVisibility(View.GONE);
                }

                if (screen.getView() != null && screen.getView().getParent() == this) {
                    screen.getView().setVisibility(View.VISIBLE);
                } else {
                    // The new top's view may have been dropped or may sit in another parent. It is
                    // detached if needed and obtained again with this container's inflater.
                    if (screen.getView() != null && screen.getView().getParent() != null) {
                        ((ViewGroup) screen.getView().getParent()).removeView(screen.getView());
                    }

                    addView(screen.obtainView(activity.getLayoutInflater()));
                    screen.getView().setVisibility(View.VISIBLE);
                }

                screen.onResume();
            }
        }

        // Also fires when pop is called on an already empty stack.
        if (screenStack.size() == 0 && dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    private void removeScreen(Screen2 screen) {
        // Order matters: pause and hide, detach the view, mark destroyed, then
        // attachContainer(null) so the screen no longer reaches this container or its activity.
        // Only then is it dropped from the stack.
        deactivate(screen);

        if (screen.getView() != null && screen.getView().getParent() != null) {
            ((ViewGroup) screen.getView().getParent()).removeView(screen.getView());
        }

        screen.onDestroy();
        screen.attachContainer(null);

        screenStack.remove(screen);
    }

    public Screen2 getCurrentScreen() {
        if (!screenStack.isEmpty()) {
            return screenStack.get(screenStack.size() - 1);
        }
        return null;
    }

    private void deactivate(Screen2 screen) {
        // Only a resumed screen is paused, so repeated deactivation does not call onPause twice.
        // The soft keyboard is hidden first.
        if (screen != null && screen.isResumed()) {
            if (activity != null) {
                KeyboardUtils.hideKeyboard(activity);
            }

            screen.onPause();

            if (screen.getView() != null) {
                screen.getView().setVisibility(View.GONE);
            }
        }
    }

    public interface DismissListener {
        void onDismiss();
    }
}
