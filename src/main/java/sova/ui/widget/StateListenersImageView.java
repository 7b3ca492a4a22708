package sova.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * An image view that tells which attach-state listeners it has (a recycled photo page drops the last one it got).
 */
public class StateListenersImageView extends VKImageView {

    private final List<OnAttachStateChangeListener> listeners = new ArrayList<>();

    public StateListenersImageView(Context context) {
        super(context);
    }

    public StateListenersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        super.addOnAttachStateChangeListener(listener);
        listeners.add(listener);
    }

    @Override
    public void removeOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        super.removeOnAttachStateChangeListener(listener);
        listeners.remove(listener);
    }

    /** The listeners in the order they were added. */
    public List<OnAttachStateChangeListener> getOnAttachStateChangeListeners() {
        return new ArrayList<>(listeners);
    }
}
