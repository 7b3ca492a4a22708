/*
 * Shows a popup of record, send and cancel buttons with a wave view over an anchor view, and turns
 * gestures on the record button into VoiceRecordCallback calls. show() builds and configures the
 * popup once, resets the button states, then either moves an open popup or opens it and plays the
 * grow-in animation. hide() plays the reverse animation, whose end closes the popup. Dragging left
 * past SWIPE_THRESHOLD enters send mode, which swaps in the cancel button and tints the wave from
 * blue to red. A layout listener on the anchor's root view and a global-layout listener on
 * trackedView keep the popup position and the dismiss area size current.
 */
package sova.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.vk.core.util.Screen;

import sova.x.R;

public final class VoiceRecordControl
{
	/**
	 * Leftward drag distance in pixels at which the gesture enters send mode; ACTION_MOVE tests
	 * moving + SWIPE_THRESHOLD <= 0.
	 */
	private static final int SWIPE_THRESHOLD = me.brasavel.appkit.utils.Dimens.dp(80f);
	/**
	 * Minimum pixels between the anchor's bottom edge and the screen bottom for
	 * computePopupPosition to use the vertical Y shift instead of the horizontal one.
	 */
	private static final int MIN_BOTTOM_SPACE = me.brasavel.appkit.utils.Dimens.dp(48f);

	private final Context context;
	private final VoiceRecordCallback callback;
	private final View anchorView;
	/**
	 * Its visibility decides whether the dismiss area forwards touches, and its width sizes that
	 * area.
	 */
	private View trackedView;

	/**
	 * Created on the first show() and reused by every later call.
	 */
	private RecordPopupWindow popup;
	private View contentView;
	private View recordButton;
	private View waveShadowView;
	private View sendButton;
	private View cancelButton;
	private View dismissArea;
	private WaveRecordCircleView waveView;

	/**
	 * Latest show/hide set; the listeners compare against it so callbacks from a replaced set
	 * change no state.
	 */
	private AnimatorSet showHideAnimator;
	/**
	 * Wall-clock start of the running show/hide animation, 0 when none runs; a following
	 * animateButtons call reuses the elapsed time as its duration.
	 */
	private long animationStartTime;

	private int redColor;
	private int blueColor;

	private int buttonWidth;
	private int buttonHeight;
	private int buttonShiftX;
	private int buttonShiftYHor;
	private int buttonShiftYVert;

	/**
	 * True only while a show/hide animation runs: set in onAnimationStart, cleared in
	 * onAnimationEnd.
	 */
	private boolean isRecording;
	/**
	 * Set when the popup opens or a finger goes down, cleared on release; move events do nothing
	 * while it is false.
	 */
	private boolean touchActive;

	/**
	 * Animates waveView's paintColor from blue to red; start() on entering send mode, reverse() on
	 * leaving it.
	 */
	private ObjectAnimator colorAnimator;

	/**
	 * Reads the colors and button dimensions once; no views exist until show().
	 */
	public VoiceRecordControl(Context context, View anchorView, View trackedView, VoiceRecordCallback callback)
	{
		this.context = context;
		this.callback = callback;
		this.anchorView = anchorView;
		this.trackedView = trackedView;

		redColor = context.getResources().getColor(R.color.red);
		blueColor = context.getResources().getColor(R.color.header_blue);

		buttonWidth = context.getResources().getDimensionPixelSize(R.dimen.voice_rec_button_width);
		buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.voice_rec_button_height);
		buttonShiftX = context.getResources().getDimensionPixelSize(R.dimen.voice_rec_button_shift_x);
		buttonShiftYHor = context.getResources().getDimensionPixelSize(R.dimen.voice_rec_button_shift_y_hor);
		buttonShiftYVert = context.getResources().getDimensionPixelSize(R.dimen.voice_rec_button_shift_y_vert);
	}

	public final void show()
	{
		// Only the first call inflates and wires the views; later calls reuse them.
		if (popup == null)
		{
			final View root = LayoutInflater.from(context).inflate(R.layout.voice_record_control, null);

			// A full-size root lets OutsideTouchListener receive touches that no child consumes.
			root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			root.setOnTouchListener(new OutsideTouchListener());

			contentView = root.findViewById(R.id.content);
			recordButton = root.findViewById(R.id.button_rec);
			sendButton = root.findViewById(R.id.button_send);
			cancelButton = root.findViewById(R.id.button_cancel);
			waveShadowView = root.findViewById(R.id.wave_shadow_view);
			dismissArea = root.findViewById(R.id.button_dismiss_area);
			dismissArea.setOnTouchListener(new DismissAreaTouchListener());
			sendButton.setOnClickListener(new SendClickListener());
			recordButton.setOnTouchListener(new RecordButtonTouchListener());
			waveView = (WaveRecordCircleView) root.findViewById(R.id.wave_record_circle_view);
			anchorView.getRootView().addOnLayoutChangeListener(new LayoutChangeListener());
			// After each layout pass in which trackedView is visible, sizes the dismiss area to
			// trackedView's width and voice_rec_button_size height, centered vertically.
			trackedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout()
				{
					if (trackedView.getVisibility() == View.VISIBLE)
					{
						dismissArea.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(trackedView.getWidth(),
								dismissArea.getResources().getDimensionPixelSize(R.dimen.voice_rec_button_size));
						lp.gravity = Gravity.CENTER_VERTICAL;
						dismissArea.setLayoutParams(lp);
					}
				}
			});

			colorAnimator = ObjectAnimator.ofObject(waveView, "paintColor", new ArgbEvaluator(), blueColor, redColor);

			// The popup spans the anchor parent's width and is buttonHeight tall.
			final int w = ((ViewGroup)anchorView.getParent()).getWidth();

			popup = new RecordPopupWindow(root, w, buttonHeight, true);
			popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOutsideTouchable(false);
			// With clipping disabled the window may extend past the screen edges.
			popup.setClippingEnabled(false);
			popup.setTouchable(true);

			waveView.setScale(1.8f);
		}

		// Every show starts from the same state: record button and shadow at full size, send and
		// cancel buttons GONE, transparent and at scale 0.1.
		setViewState(recordButton, true);
		setViewState(sendButton, false);
		setViewState(cancelButton, false);
		setViewState(waveShadowView, true);

		// Clears any offset left by an earlier swipe.
		contentView.setTranslationX(0);

		// Without a window token the anchor is not attached and the popup cannot be placed, so
		// only the view reset above takes effect.
		if (anchorView.getWindowToken() != null)
		{
			final Point p = computePopupPosition();
			final ViewGroup parent = (ViewGroup) anchorView.getParent();
			final int[] location = new int[2];
			parent.getLocationOnScreen(location);

			// An open popup is only moved and resized, with no animation and touchActive left as
			// it is.
			if (popup.isShowing())
			{
				popup.update(location[0], p.y, parent.getWidth(), buttonHeight);
			}
			else
			{
				popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], p.y);
				touchActive = true;
				animateButtons(true);
			}
		}
	}

	public final void hide()
	{
		if (popup != null && popup.isShowing())
			animateButtons(false);
	}

	public final void cancel()
	{
		if (popup != null && popup.isShowing())
			popup.resetAndDismiss();
	}

	public final boolean isShowing()
	{
		return popup != null && popup.isShowing();
	}

	public final View getRecordButton()
	{
		return recordButton;
	}

	/**
	 * Animates whichever button is visible, the shadow and the wave view together between the
	 * anchor's center at scale 0 and their resting place at scale 1: show grows them out of the
	 * anchor, hide shrinks them back into it.
	 */
	private void animateButtons(boolean show)
	{
		// If an earlier animation is still running, delta is its elapsed time and the new one
		// starts from the wave's current scale and translation for that same time. Example: hide
		// 120 ms into a show runs 120 ms with no delay.
		long delta = isRecording ? System.currentTimeMillis() - animationStartTime : 0;
		float startScale = show ? 0 : (isRecording ? waveView.getScaleX() : 1);
		float endScale = show ? 1 : 0;

		View movingView = contentView;

		final int[] recButtonLocation = new int[2];
		anchorView.getLocationOnScreen(recButtonLocation);

		// Moves the location to the anchor's center in screen coordinates.
		recButtonLocation[0] += (anchorView.getWidth() / 2);
		recButtonLocation[1] += (anchorView.getHeight() / 2);

		Point p =  computePopupPosition();

		// Screen X of the popup button's center; buttonShiftX is subtracted only while the content
		// has no swipe offset.
		int viewButtonX = p.x + buttonWidth / 2 - (movingView.getTranslationX() == 0f ? buttonShiftX : 0);
		int viewButtonY = p.y + buttonHeight / 2;

		// Offset from the button's center to the anchor's center, the translation that places the
		// buttons over the anchor.
		final PointF delta2 = new PointF(recButtonLocation[0] - viewButtonX, recButtonLocation[1] - viewButtonY);
		final float startX = show ? delta2.x : (isRecording ? waveView.getTranslationX() : 0f);
		final float endX = show ? 0f : delta2.x;
		final float startY = show ? delta2.y : (isRecording ? waveView.getTranslationY() : 0f);
		final float endY = show ? 0f : delta2.y;
		// A fresh animation lasts 200 ms, and a fresh hide waits 100 ms before starting.
		long duration = delta == 0 ? 200 : delta;
		int delay = !show && delta == 0 ? 100 : 0;

		// First visible of record, send, cancel; cancel is used when neither of the others is
		// visible.
		View visibleButton = isVisible(recordButton) ? recordButton :
			(isVisible(sendButton) ? sendButton : cancelButton);

		showHideAnimator = new AnimatorSet();
		showHideAnimator.playTogether(
			ObjectAnimator.ofFloat(visibleButton, View.SCALE_X, startScale, endScale),
			ObjectAnimator.ofFloat(visibleButton, View.SCALE_Y, startScale, endScale),
			ObjectAnimator.ofFloat(visibleButton, View.TRANSLATION_X, startX, endX),
			ObjectAnimator.ofFloat(visibleButton, View.TRANSLATION_Y, startY, endY),
			ObjectAnimator.ofFloat(waveShadowView, View.SCALE_X, startScale, endScale),
			ObjectAnimator.ofFloat(waveShadowView, View.SCALE_Y, startScale, endScale),
			ObjectAnimator.ofFloat(waveShadowView, View.TRANSLATION_X, startX, endX),
			ObjectAnimator.ofFloat(waveShadowView, View.TRANSLATION_Y, startY, endY),
			ObjectAnimator.ofFloat(waveView, View.SCALE_X, startScale, endScale),
			ObjectAnimator.ofFloat(waveView, View.SCALE_Y, startScale, endScale),
			ObjectAnimator.ofFloat(waveView, View.TRANSLATION_X, startX, endX),
			ObjectAnimator.ofFloat(waveView, View.TRANSLATION_Y, startY, endY)
		);

		showHideAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				if (animation.equals(showHideAnimator))
				{
					animationStartTime = System.currentTimeMillis();
					isRecording = true;
				}
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (animation.equals(showHideAnimator))
				{
					isRecording = false;
					animationStartTime = 0;

					// Only a hide closes the popup, through resetAndDismiss because the overridden
					// dismiss() leaves it open.
					if (!show && popup != null)
					{
						popup.resetAndDismiss();
					}
				}
			}
		});

		showHideAnimator.setStartDelay(delay);
		showHideAnimator.setDuration(duration);
		showHideAnimator.start();
	}

	/**
	 * Does nothing before the first show(), since waveView is created there.
	 */
	public final void setAmplitude(Double amplitude)
	{
		if (waveView != null)
			waveView.setAmplitude(amplitude);
	}

	/**
	 * Fades the record button out and the send button in over 150 ms and hides the cancel button
	 * at once.
	 */
	public final void showSendButton(boolean show)
	{
		me.brasavel.appkit.utils.Views.setVisibility(recordButton, View.GONE, true, 150);
		me.brasavel.appkit.utils.Views.setVisibility(sendButton, View.VISIBLE, true, 150);
		cancelButton.setVisibility(View.GONE);
	}

	/**
	 * Example: anchor top 1000, height 100, screen height 1920 gives top 1100 and 820 px below, at
	 * least MIN_BOTTOM_SPACE, so y = 1100 - buttonHeight + buttonShiftYVert; x is the anchor's
	 * left minus half its width.
	 */
	private Point computePopupPosition()
	{
		final int[] recButtonLocation = new int[2];
		anchorView.getLocationOnScreen(recButtonLocation);

		int h = Screen.getScreenSize(context).y;

		int top = recButtonLocation[1] + anchorView.getHeight();

		int yOffset = h - top >= MIN_BOTTOM_SPACE ? buttonShiftYVert : buttonShiftYHor;

		int y = top - buttonHeight + yOffset;
		int x = recButtonLocation[0] - anchorView.getWidth() / 2;

		return new Point(x, y);
	}

	// STATIC UTILS

	private static boolean isVisible(View v)
	{
		// A null view counts as not visible.
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Besides the visibility, clears translation and sets alpha and scale, so hidden views sit
	 * transparent at scale 0.1.
	 */
	private static void setViewState(View v, boolean show)
	{
		v.setTranslationX(0);
		v.setTranslationY(0);
		v.setAlpha(show ? 1f : 0f);
		v.setScaleX(show ? 1f : 0.1f);
		v.setScaleY(show ? 1f : 0.1f);
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	// PRIVATE CALLBACK CLASSES

	private final class LayoutChangeListener implements View.OnLayoutChangeListener
	{
		private long lastLayoutTime;

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			final long currentTime = System.currentTimeMillis();

			// reposition the popup at most once per 100 ms
			if (currentTime - lastLayoutTime > 100)
			{
				lastLayoutTime = currentTime;

				final Point p = computePopupPosition();
				final ViewGroup parent = (ViewGroup) anchorView.getParent();
				final int[] location = new int[2];
				parent.getLocationOnScreen(location);

				popup.update(location[0], p.y, parent.getWidth(), buttonHeight);
			}
		}
	}

	/**
	 * Hit tests against raw screen coordinates; rect and location are reused across events.
	 */
	private abstract class TouchAreaHandler implements View.OnTouchListener
	{
		private Rect rect = new Rect();
		private int[] location = new int[2];

		/**
		 * The drawing rect is shifted by the view's screen position, then compared with the raw
		 * touch point.
		 */
		protected final boolean isTouchInside(View childView, MotionEvent event)
		{
			childView.getDrawingRect(rect);
			childView.getLocationOnScreen(location);
			rect.offset(location[0], location[1]);
			return rect.contains((int)event.getRawX(), (int)event.getRawY());
		}

		/**
		 * Checks only Y: true when the raw Y lies within yTresh of the view's top or bottom edge.
		 * Example: top 500, height 100, yTresh 40 accepts 460 to 640.
		 */
		protected final boolean isTouchNearby(View childView, MotionEvent event, int yTresh)
		{
			childView.getLocationOnScreen(location);
			return location[1] - yTresh <= (int)event.getRawY() &&
				location[1] + childView.getHeight() + yTresh >= (int)event.getRawY();
		}
	}

	/**
	 * While trackedView is visible, down goes straight to it and up either clicks it or arrives as
	 * a cancel; every touch is consumed.
	 */
	private final class DismissAreaTouchListener extends TouchAreaHandler
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (trackedView.getVisibility() == View.VISIBLE)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// just dispatch to trackedView
					trackedView.dispatchTouchEvent(event);
					break;
				case MotionEvent.ACTION_UP:
					// A release inside clicks trackedView and broadcasts
					// ACTION_CLOSE_SYSTEM_DIALOGS; outside, the up becomes ACTION_CANCEL so
					// trackedView ends the gesture without a click.
					if (isTouchInside(dismissArea, event))
					{
						trackedView.performClick();

						if (context != null)
							context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					}
					else
					{
						event.setAction(MotionEvent.ACTION_CANCEL);
						trackedView.dispatchTouchEvent(event);
					}
					break;
				default:
					break;
				}
			}

			// Consumed even while trackedView is hidden, so touches never pass through the area.
			return true;
		}
	}

	private final class RecordButtonTouchListener extends TouchAreaHandler
	{
		/**
		 * True after a drag has passed SWIPE_THRESHOLD while near the content row.
		 */
		private boolean sendMode;
		/**
		 * -1 means no drag origin; a down inside the content sets it to the screen X of the
		 * content's center.
		 */
		private float dragStartX = -1f;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// moving is the local X until an origin is set, then raw X minus the origin, negative
			// to the left. dx is clamped so contentView's left + buttonShiftX + dx stays above 0.
			// Example: left 40, shift 20, moving -100 gives dx = -60.
			float moving = dragStartX == -1f ? event.getX() : event.getRawX() - dragStartX,
				dx = contentView.getLeft() + buttonShiftX + moving > 0 ? moving : -contentView.getLeft() - buttonShiftX;

			// The vertical tolerance grows with the drag: a 120 px drag allows 60 px above or
			// below the row.
			boolean touchInside = isTouchNearby(contentView, event, (int)Math.abs(dx) / 2);

			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				if (isTouchInside(contentView, event))
					dragStartX = computePopupPosition().x + contentView.getWidth() / 2;

				touchActive = true;

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Released near the row: onRecordFinished in send mode, otherwise
				// onRecordToggled(true). Released away: the send button appears and
				// onRecordCancelled is called.
				if (touchInside)
				{
					if (sendMode)
						callback.onRecordFinished();
					else
						callback.onRecordToggled(true);
				}
				else
				{
					showSendButton(true);
					callback.onRecordCancelled();
				}

				if (touchActive)
				{
					// Content snaps back over 100 ms and 0 is reported, except for a send-mode
					// release near the row.
					if (!sendMode || !touchInside)
					{
						contentView.animate().translationX(0f).setDuration(100).start();
						callback.onSwipeMoved(0f, 100);
					}

					// A send-mode release away from the row also undoes the red tint.
					if (sendMode && !touchInside)
					{
						colorAnimator.reverse();
					}

					touchActive = false;
					dragStartX = -1f;
				}

				v.setPressed(false);

				// Cleared directly rather than through setSendMode, so the buttons are not swapped
				// back here.
				sendMode = false;

				break;
			case MotionEvent.ACTION_MOVE:
				// Only leftward drags during an active touch move the content, with no animation
				// time.
				if (touchActive && moving < 0)
				{
					contentView.animate().translationX(dx).setDuration(0).start();
					callback.onSwipeMoved(dx, 0);

					// Enters send mode when the drag reaches the threshold near the row; leaves it
					// when the finger strays vertically or returns under the threshold.
					if (!sendMode && touchInside && moving + SWIPE_THRESHOLD <= 0)
						setSendMode(true, true);
					else if (!touchInside || (sendMode && moving + SWIPE_THRESHOLD > 0))
						setSendMode(false, true);
				}

				break;
			default:
				// Other actions clear the pressed state and are not consumed.
				v.setPressed(false);

				return false;
			}

			return true;
		}

		/**
		 * Does nothing when the mode is unchanged, so repeated moves don't restart colorAnimator.
		 * Entering swaps the record button for the cancel button with 150 ms fades and tints red;
		 * leaving swaps them back and reverses the tint.
		 */
		private void setSendMode(boolean waveToSend, boolean animated)
		{
			if (sendMode != waveToSend)
			{
				sendMode = waveToSend;

				View targetView = waveToSend ? cancelButton : recordButton;
				View viewToHide = waveToSend ? recordButton : cancelButton;

				me.brasavel.appkit.utils.Views.setVisibility(viewToHide, View.GONE, true, 150);
				me.brasavel.appkit.utils.Views.setVisibility(targetView, View.VISIBLE, true, 150);

				if (waveToSend)
					colorAnimator.start();
				else
					colorAnimator.reverse();
			}
		}
	}

	/**
	 * Gets touches on the popup root that no child consumes; the dismiss() it calls only
	 * broadcasts.
	 */
	private final class OutsideTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			popup.dismiss();
			return true;
		}
	}

	private final class SendClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// false here, true from a record-button release near the row.
			callback.onRecordToggled(false);
		}
	}

	/**
	 * dismiss() is overridden to keep the window open; resetAndDismiss is the call that closes it.
	 */
	private final class RecordPopupWindow extends PopupWindow
	{
		public RecordPopupWindow(View contentView, int width, int height, boolean focusable)
		{
			super(contentView, width, height, true);
		}

		@Override
		public final void dismiss()
		{
			// Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS without closing, so callers of dismiss(),
			// OutsideTouchListener included, leave the popup showing.
			if (context != null)
				context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}

		public final void resetAndDismiss()
		{
			// Restores blue before closing, so the next show starts untinted.
			waveView.setPaintColor(blueColor);
			super.dismiss();
		}
	}

	public interface VoiceRecordCallback
	{
		/**
		 * dx is the content's swipe offset; time is the animation length in ms, 0 while dragging
		 * and 100 on snap-back.
		 */
		void onSwipeMoved(float dx, int time);
		void onRecordFinished();
		void onRecordCancelled();
		void onRecordToggled(boolean visibleStateChanged);
	}
}
