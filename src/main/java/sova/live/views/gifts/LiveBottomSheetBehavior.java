package sova.live.views.gifts;

import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

/**
 * The bottom sheet of the live gifts panel: hideable as its field says, with the current state in a
 * field and a callback that hears when the sheet has settled (and, for setStateImmediate, when the
 * move starts).
 */
public final class LiveBottomSheetBehavior extends BottomSheetBehavior<View> {

    public interface StateCallback {
        /** A move to state has started. */
        void onStateChanging(int state);

        /** The sheet has settled in state. */
        void onStateChanged(int state);
    }

    public boolean hideable;
    public int state = STATE_COLLAPSED;
    private StateCallback callback;

    /** The behavior of the sheet view, put in place if the view has none yet. */
    public static LiveBottomSheetBehavior from(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (behavior instanceof LiveBottomSheetBehavior) {
            return (LiveBottomSheetBehavior) behavior;
        }
        LiveBottomSheetBehavior sheetBehavior = new LiveBottomSheetBehavior();
        ((CoordinatorLayout.LayoutParams) params).setBehavior(sheetBehavior);
        return sheetBehavior;
    }

    public LiveBottomSheetBehavior() {
        setBottomSheetCallback(new BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == STATE_DRAGGING || newState == STATE_SETTLING) {
                    return;
                }
                state = newState;
                if (callback != null) {
                    callback.onStateChanged(newState);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    public void setCallback(StateCallback callback) {
        this.callback = callback;
    }

    /** The hideable field takes effect when the sheet is laid out (before any move from the user). */
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        setHideable(hideable);
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    /** Puts the sheet in state (reported as started and, once settled, as changed). */
    public void setStateImmediate(int state) {
        setHideable(hideable);
        this.state = state;
        if (callback != null) {
            callback.onStateChanging(state);
        }
        setState(state);
    }
}
