package com.vk.core.ui;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The design library's bottom sheet behavior, under the name layouts and sheets use
 * (app:layout_behavior="com.vk.core.ui.VkBottomSheetBehavior").
 */
public class VkBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    public VkBottomSheetBehavior() {
    }

    public VkBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The behavior of a view laid out in a CoordinatorLayout with this behavior. */
    @SuppressWarnings("unchecked")
    public static <V extends View> VkBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof VkBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with VkBottomSheetBehavior");
        }
        return (VkBottomSheetBehavior<V>) behavior;
    }
}
