/*
 * Shows a bubble with a pointer triangle inside a caller-supplied parent, aimed at an anchor view.
 * Setup is a fluent chain on one inflated root: content, anchor, direction, colour, sizes, and
 * optional fade or translation animators. setParent must come before show: show adds the root to
 * the parent, and the first layout pass then calls updatePosition, which reads the parent's screen
 * location. By default, touching the outside background dismisses the bubble, runs any hide
 * animators, and removes the root from the parent.
 */
package sova.x.live.base;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;

public final class LiveTooltip {

	/**
	 * Each set plays its list of animators together. The lists only grow, because fadeIn, fadeOut
	 * and animateTranslation append to them.
	 */
	private final AnimatorSet showSet = new AnimatorSet();
	private final AnimatorSet hideSet = new AnimatorSet();
	private final List<Animator> showAnimators = new ArrayList<Animator>();
	private final List<Animator> hideAnimators = new ArrayList<Animator>();

	private boolean dismissing, dismissOnTouch, consumeTouch, dismissed = false;

	/**
	 * Attached to the outside background. Its return value, consumeTouch, decides whether the
	 * touch is consumed there or passed on to views behind the bubble.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (dismissOnTouch) {
				dismiss();
			}
			return consumeTouch;
		}
	};

	private View root;
	private View content;
	private ImageView triangle;
	private RelativeLayout outsideBackground;
	private LinearLayout contentHolder;
	private RelativeLayout animateParent;
	// direction: 0 - top, 1 - bottom, 2 - left, 3 - right
	private int direction, color;
	private View anchor = null;
	/**
	 * Screen coordinates of the point the triangle centres on. They stay {0, 0} until setAnchor
	 * runs.
	 */
	private int[] anchorLocation;
	private Context context;
	private ViewGroup parent;

	public LiveTooltip(Context context) {
		this.context = context;
		root = ((Activity) context).getLayoutInflater().inflate(R.layout.live_tooltip_layout, null);
		// One-shot listener. The first layout after show adds the root is when the triangle and
		// content have real sizes, so positioning happens there and the listener then removes
		// itself.
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						updatePosition(anchorLocation);
					}
				});

		outsideBackground = (RelativeLayout) root
				.findViewById(R.id.liveTooltipOutsideBackground);
		setDismissOnTouch(true);

		triangle = (ImageView) root.findViewById(R.id.liveTooltipTriangle);
		contentHolder = (LinearLayout) root.findViewById(R.id.liveTooltipContentHolder);
		animateParent = (RelativeLayout) root.findViewById(R.id.liveTooltipParentForAnimate);
		anchorLocation = new int[] {0, 0};

		// Defaults are bottom direction, a transparent outside, a blue fill, and a content holder
		// that matches its parent both ways. setDirection repaints with color, which is still 0 at
		// this point; setColor then applies blue.
		setDirection(1)
		.setDismissOnTouch(true)
		.setOutsideColor(Color.TRANSPARENT)
		.setColor(Color.BLUE)
		.setHeightMatchParent(true)
		.setWidthMatchParent(true);
	}

	public final LiveTooltip setContent(View content) {
		if (content != null) {
			this.content = content;
		}
		return this;
	}

	/**
	 * Stores the anchor and computes the aim point from the anchor's screen location and the
	 * current direction, so set the direction first or call update afterwards. For direction 1, a
	 * 100x40 anchor at (200, 300) gives (250, 340), the middle of its bottom edge. Direction 0
	 * uses the top edge middle, 2 the left edge middle and 3 the right edge middle. The anchor
	 * must already be laid out, since its size and location are read here. A null anchor is
	 * ignored.
	 */
	public final LiveTooltip setAnchor(View anchor) {
		if (anchor != null) {
			this.anchor = anchor;
			final int[] anchorLocation = new int[2];
			anchor.getLocationOnScreen(anchorLocation);
			switch (direction) {
				case 0:
					anchorLocation[0] += anchor.getWidth() / 2;
					break;
				case 1:
					anchorLocation[0] += anchor.getWidth() / 2;
					anchorLocation[1] += anchor.getHeight();
					break;
				case 2:
					anchorLocation[1] += anchor.getHeight() / 2;
					break;
				case 3:
					anchorLocation[0] += anchor.getWidth();
					anchorLocation[1] += anchor.getHeight() / 2;
					break;
				default:
					break;
			}
			this.anchorLocation = anchorLocation;
		}
		return this;
	}

	public final LiveTooltip setDirection(int direction) {
		// Any value outside 0 to 3 falls back to 1, bottom. Both backgrounds are reset to fresh
		// resources, so the colour is reapplied afterwards, and an existing anchor is recomputed
		// for the new direction.
		this.direction = (direction != 1 && direction != 0 && direction != 2 && direction != 3)?1: direction;

		switch (this.direction) {
			case 0:
				triangle.setBackgroundResource(R.drawable.bg_triangle_top);
				break;
			case 1:
				triangle.setBackgroundResource(R.drawable.bg_triangle_bottom);
				break;
			case 2:
				triangle.setBackgroundResource(R.drawable.bg_triangle_left);
				break;
			case 3:
				triangle.setBackgroundResource(R.drawable.bg_triangle_right);
				break;
			default:
				break;
		}
		contentHolder.setBackgroundResource(R.drawable.bg_round_corner);
		if (anchor != null) {
			setAnchor(anchor);
		}
		setColor(color);
		return this;
	}

	public final LiveTooltip setWidthMatchParent(boolean isMatchParent) {
		final ViewGroup.LayoutParams params = contentHolder.getLayoutParams();
		params.width = isMatchParent?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT;
		contentHolder.setLayoutParams(params);
		return this;
	}

	public final LiveTooltip setHeightMatchParent(boolean isMatchParent) {
		final ViewGroup.LayoutParams params = contentHolder.getLayoutParams();
		params.height = isMatchParent?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT;
		contentHolder.setLayoutParams(params);
		return this;
	}

	/**
	 * The cast needs the content holder's params to be RelativeLayout params. These margins also
	 * bound the clamping in updatePosition.
	 */
	public final LiveTooltip setMargins(int left, int top, int right, int bottom) {
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentHolder.getLayoutParams();
		params.setMargins(left, top, right, bottom);
		contentHolder.setLayoutParams(params);
		return this;
	}

	public final LiveTooltip setDismissOnTouch(boolean set) {
		dismissOnTouch = set;
		// The listener is attached either way. With set false it only returns consumeTouch and
		// does not dismiss.
		outsideBackground.setOnTouchListener(touchListener);
		return this;
	}

	public final LiveTooltip setOutsideColor(int color) {
		outsideBackground.setBackgroundColor(color);
		return this;
	}

	public final LiveTooltip setColor(int color) {

		this.color = color;

		// Expects the triangle background to be a layer list holding a rotate drawable under
		// shape_id that wraps a gradient shape. The content background must also be a gradient
		// shape; the casts throw otherwise. Both shapes get the same colour, so the bubble and its
		// pointer match.
		final LayerDrawable accessoryLayer = (LayerDrawable) triangle.getBackground();
		final RotateDrawable drawable = (RotateDrawable) accessoryLayer.findDrawableByLayerId(R.id.shape_id);
		GradientDrawable solidColor = (GradientDrawable) drawable.getDrawable();
		if (solidColor != null) solidColor.setColor(this.color);

		final GradientDrawable gradientDrawable = (GradientDrawable) contentHolder.getBackground();
		if (gradientDrawable != null) gradientDrawable.setColor(this.color);

		return this;
	}

	public final LiveTooltip show() {

		// Does nothing without content. Earlier content is replaced. A null parent makes addView
		// throw. Show animators start at once, while positioning waits for the layout listener.
		if (content != null) {
			if (contentHolder.getChildCount() > 0) {
				contentHolder.removeAllViews();
			}
			contentHolder.addView(content);
			parent.addView(root);

			if (showSet != null && showAnimators != null && showAnimators.size() > 0) {
				showSet.playTogether(showAnimators);
				showSet.start();
			}

		}
		return this;
	}

	public final LiveTooltip fadeIn(int duration, float... values) {
		return animateAlpha(true, duration, values);
	}

	public final LiveTooltip fadeOut(int duration, float... values) {
		return animateAlpha(false, duration, values);
	}

	/**
	 * Animates the alpha of the inner animated container through the given values, for example
	 * fadeIn(200, 0f, 1f). The animator only joins a list; it plays when show or dismiss starts
	 * that set.
	 */
	private LiveTooltip animateAlpha(boolean show, int duration, float... values) {
		final ObjectAnimator alpha = ObjectAnimator.ofFloat(animateParent, "alpha", values)
				.setDuration(duration);
		if (show) {
			showAnimators.add(alpha);
		} else {
			hideAnimators.add(alpha);
		}
		return this;
	}

	@SuppressLint("NewApi")
	private void dismiss() {
		// Runs at most once per instance. With hide animators, the root leaves the parent when the
		// set ends; without them it is removed at once. Removal happens only with an Activity
		// context and a set parent.
		if (!dismissed) {
			dismissing = true;
			dismissed = true;

			if (hideSet != null && !hideSet.isRunning() && hideAnimators != null
					&& hideAnimators.size() > 0) {
				hideSet.playTogether(hideAnimators);
				hideSet.start();
				hideSet.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (context instanceof Activity && parent != null) {
							parent.removeView(root);
						}

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
			} else {
				if (context instanceof Activity && parent != null) {
					parent.removeView(root);
				}
			}

		}
	}

	public final synchronized void hide() {
		if (!dismissed) {
			dismiss();
		}
	}

	/**
	 * Converts the anchor point into the parent's coordinates and centres the triangle on it. It
	 * then places the content on the far side of the triangle along the direction axis. In a
	 * fullscreen window the parent's top offset counts as 0.
	 */
	private void updatePosition(int[] anchorLocation) {
		final int[] parentLocation = new int[2];
		parent.getLocationOnScreen(parentLocation);

		boolean isFullscreen = (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
		final float parentTopOffset = isFullscreen?0: parentLocation[1];
		final float parentLeftOffset = parentLocation[0];

		// Example: anchor at (250, 340), parent at (0, 80), a 20x20 triangle, not fullscreen. The
		// triangle goes to (240, 250). For direction 1 the content top is 340 - 10 - 80 + 20 =
		// 270, just under the triangle.
		triangle.setX(anchorLocation[0] - parentLeftOffset - triangle.getWidth() / 2);
		triangle.setY(anchorLocation[1] - triangle.getHeight() / 2 - parentTopOffset);

		switch (direction) {
			case 0:
				contentHolder.setY(anchorLocation[1]
						- contentHolder.getHeight()
						- parentTopOffset
						- triangle.getHeight()
						/ 2);
				break;
			case 1:
				contentHolder.setY(anchorLocation[1] - triangle.getHeight() / 2 - parentTopOffset + triangle.getHeight());
				break;
			case 2:
				contentHolder.setX(anchorLocation[0]
						- contentHolder.getWidth()
						- parentLeftOffset
						- triangle.getWidth()
						/ 2);
				break;
			case 3:
				contentHolder.setX(anchorLocation[0] - parentLeftOffset + triangle.getWidth() / 2);
				break;
			default:
				break;
		}

		int availableSpace1;
		int availableSpace2;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentHolder
				.getLayoutParams();

		// Across the axis, the content is centred on the triangle when both halves fit inside the
		// margins. Otherwise it is pinned to the margin on the side with less room. Example:
		// parent width 1080, triangle centre x 100, content width 400, margins 0. Left room is
		// 100, which is less than the half width of 200, so x becomes leftMargin, 0.
		switch (direction) {
			case 0:
			case 1: {
				final int triangleCenterX = (int) (triangle.getX() + triangle.getWidth() / 2);
				final int contentWidth = contentHolder.getWidth();
				final int contentHalf = contentWidth / 2;
				final int rightSpace = parent.getWidth() - triangleCenterX;
				availableSpace1 = parent.getWidth() - rightSpace - params.leftMargin;
				availableSpace2 = rightSpace - params.rightMargin;
				int x;
				if (contentHalf <= availableSpace1 && contentHalf <= availableSpace2) {
					x = triangleCenterX - contentHalf;
				} else if (availableSpace1 <= availableSpace2) {
					x = params.leftMargin;
				} else {
					x = parent.getWidth() - (contentWidth + params.rightMargin);
				}
				contentHolder.setX(x);
				break;
			}
			case 2:
			case 3: {
				final int triangleCenterY = (int) (triangle.getY() + triangle.getHeight() / 2);
				final int contentHeight = contentHolder.getHeight();
				final int contentHelf = contentHeight / 2;
				final int topSpace = triangleCenterY;
				final int bottomSpace = parent.getHeight() - triangleCenterY;
				availableSpace1 = topSpace - params.topMargin;
				availableSpace2 = bottomSpace - params.bottomMargin;
				int y;
				if (contentHelf <= availableSpace1 && contentHelf <= availableSpace2) {
					y = triangleCenterY - contentHelf;
				} else if (availableSpace1 <= availableSpace2) {
					y = params.topMargin;
				} else {
					y = parent.getHeight() - (contentHeight + params.bottomMargin);
				}
				contentHolder.setY(y);
				break;
			}
		}
	}

	/**
	 * Must be called before show, since both show and the first layout pass use this parent.
	 */
	public final LiveTooltip setParent(ViewGroup parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * Recomputes the anchor point, reapplies the direction drawables and colour, and repositions
	 * at once, without waiting for a layout pass.
	 */
	public final void update() {
		setAnchor(anchor);
		setDirection(direction);
		updatePosition(anchorLocation);
	}

	/**
	 * Adds a 200 ms translationY animator on the animated container to the show list. The values
	 * are pixel offsets.
	 */
	public final LiveTooltip animateTranslation(int oldOrientation, int newOrientation, float... values) {
		String translationProperty = "";
		// the orientation arguments are not used; the translation is always vertical
		switch (1) {
			case 0:
				translationProperty = "translationX";
				break;
			case 1: {
				translationProperty = "translationY";
				break;
			}
		}
		final ObjectAnimator translation = ObjectAnimator.ofFloat(animateParent, translationProperty, values)
				.setDuration(200);
		showAnimators.add(translation);
		return this;
	}

}
