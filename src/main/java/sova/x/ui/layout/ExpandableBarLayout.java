/*
 * Opens and closes a vertical bar when its first child is tapped, animating a progress value
 * between 0 and 1 over 200 ms. The open flag and the open listener change at once, while the
 * progress listener hears each animated value. Opening shows the body children before the
 * animation starts; closing hides them only when the animation ends.
 */
package sova.x.ui.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import sova.x.listeners.OpenStateListener;
import sova.x.listeners.ProgressListener;

/**
 * A bar whose first child is its header: a tap on the header opens the bar, showing the other
 * children, or closes it. The progress listener hears the opening animate from 0 to 1 and back.
 */
public class ExpandableBarLayout extends LinearLayout {

	private ProgressListener progressListener;
	private OpenStateListener openListener;
	private boolean open;
	private float progress;
	private ValueAnimator animator;

	public ExpandableBarLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public ExpandableBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Needs at least one child when inflation finishes, because the first child is always
		// taken as the header.
		getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(!open);
			}
		});
		setBodyVisible(false);
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	public void setOpenListener(OpenStateListener listener) {
		openListener = listener;
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		setOpen(false);
	}

	private void setOpen(final boolean opening) {
		if (open == opening) return;
		open = opening;
		if (animator != null) animator.cancel();
		if (opening) setBodyVisible(true);
		if (openListener != null) openListener.onOpenStateChanged(opening);
		// Starts from the current progress, so a reversal mid-animation continues from where the
		// cancelled one stopped: closing at 0.4 animates from 0.4 down to 0.
		animator = ValueAnimator.ofFloat(progress, opening ? 1f : 0f).setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				if (progressListener != null) progressListener.onProgress(progress);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Reads the field, not the opening argument. A cancelled close still reaches
				// onAnimationEnd, and if the bar was reopened meanwhile the body stays visible.
				if (!open) setBodyVisible(false);
			}
		});
		animator.start();
	}

	private void setBodyVisible(boolean visible) {
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(visible ? VISIBLE : GONE);
		}
	}
}
