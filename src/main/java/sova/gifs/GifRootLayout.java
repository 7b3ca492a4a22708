/*
 * Hosts a full-screen viewer whose child R.id.drag is dragged vertically through DragHelper. As it
 * leaves the center, the black background, the scrims, the toolbar and the bottom panel fade; on
 * release it either closes or snaps back. computeScroll drives the settle animation and records
 * the final offset, and onLayout reapplies that offset after every layout pass. An active
 * NavigationProvider supplies a rectangle painted behind everything and the dismiss action. Back
 * presses are synthesized and routed first to the listener given to setOnKeyListener.
 */
package sova.gifs;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import sova.x.R;
import sova.ui.widget.DragHelper;

public final class GifRootLayout extends FrameLayout {
	/**
	 * Filled by id lookup in onAttachedToWindow, so they are null until the layout is attached.
	 */
	View dragView;
	View toolbarView;
	View bottomPanelView;
	/**
	 * Offset of dragView saved when a settle ends; onLayout reapplies it so a relayout keeps the
	 * dragged position.
	 */
	int dragLeft;
	int dragTop;
	NavigationProvider navigationProvider;
	/**
	 * The provider's draw rectangle, trimmed by its insets, computed on the first active draw and
	 * reused afterwards.
	 */
	@Nullable
	Rect insetRect;

	View.OnKeyListener keyListener;

	final DragHelper.Callback dragCallback=new DragHelper.Callback(){
		// True from capture until release. dismiss therefore fires only while the view settles
		// after the finger lifts, never while it is held.
		boolean isDragView;

		@Override
		public boolean tryCaptureView(View child, int pointerId){
			isDragView=child==dragView;
			return child==dragView;
		}


		@Override
		public int clampViewPositionVertical(View child, int top){
			// The range runs from fully above the padded top to fully below the bottom: height
			// 1000, child 400 and no padding allow top from -400 to 1000.
			int topBound=getPaddingTop()-child.getHeight();
			int bottomBound=getHeight();
			return Math.min(Math.max(top, topBound), bottomBound);
		}

		@Override
		public void onViewPositionChanged(View changedView, int top, int dy){
			// fades out as the view moves away from the vertical center
			float fract=1f-(Math.abs(.5f-(changedView.getHeight()+(float) top)/(getHeight()+changedView.getHeight()))*2f);
			// Height 1000, child 400: top 300 gives (400+300)/1400 = 0.5, fract 1. Top 650 gives
			// 0.75, fract 0.5, alpha 127. Top 1000 or -400 gives fract 0.
			setBackgroundAlpha((int) (255f*fract));
			if(fract==0f && !isDragView && navigationProvider!=null){
				navigationProvider.dismiss();
			}
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float yvel){
			// pos is the child's center as a fraction of the layout height. Height 1000 with a 400
			// child at top 500 gives 0.7, which lies between the thresholds, so with no fling it
			// snaps back.
			float pos=(float) (releasedChild.getTop()+(releasedChild.getHeight()/2))/(float) getHeight();
			isDragView=false;
			// a fling or a drag past a threshold closes the viewer, otherwise the view snaps back to the center
			if(yvel>0 || (yvel==0 && pos>0.75)){
				// With an active provider, closing goes through the back key path instead of
				// sliding the view out.
				if(navigationProvider!=null && navigationProvider.isActive())
					pressBack();
				else
					dragHelper.smoothSlideTo(releasedChild.getLeft(), getHeight());
			}else if(yvel<0 || (yvel==0 && pos<0.25)){
				if(navigationProvider!=null && navigationProvider.isActive())
					pressBack();
				else
					dragHelper.smoothSlideTo(releasedChild.getLeft(), -releasedChild.getHeight());
			}else{
				// Centered top: (1000-400)>>1 = 300.
				dragHelper.smoothSlideTo(releasedChild.getLeft(), (getHeight()-releasedChild.getHeight())>>1);
			}
			invalidate();
		}

		@Override
		public int getViewDragRange(){
			return getWidth();
		}

		@Override
		public int getViewHorizontalPosition(View child){
			return child.getLeft();
		}
	};

	/**
	 * Sends only an ACTION_UP back event, and it goes through dispatchKeyEvent so keyListener sees
	 * it first.
	 */
	void pressBack(){
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	final DragHelper dragHelper=DragHelper.create(this, 5000f, dragCallback);
	final Paint paint=new Paint();
	final int[] screenLocation=new int[2];

	public GifRootLayout(Context context){
		super(context);
		dragHelper.setEdgeSize(me.brasavel.appkit.utils.Dimens.dp(400.0F));
		setWillNotDraw(true);
		topScrim=getResources().getDrawable(R.drawable.scrim_top);
		bottomScrim=getResources().getDrawable(R.drawable.scrim_bottom);
		paint.setColor(0xFFFFFFFF);
		// On API 20 and up the layout extends under the system bars, and children are not clipped
		// to their bounds.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH){
			setFitsSystemWindows(true);
			setClipChildren(false);
			setClipToPadding(false);
			setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	public GifRootLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		dragHelper.setEdgeSize(me.brasavel.appkit.utils.Dimens.dp(400.0F));
		setWillNotDraw(true);
		topScrim=getResources().getDrawable(R.drawable.scrim_top);
		bottomScrim=getResources().getDrawable(R.drawable.scrim_bottom);
		paint.setColor(0xFFFFFFFF);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH){
			setFitsSystemWindows(true);
			setClipChildren(false);
			setClipToPadding(false);
			setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	public GifRootLayout(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		dragHelper.setEdgeSize(me.brasavel.appkit.utils.Dimens.dp(400.0F));
		setWillNotDraw(true);
		topScrim=getResources().getDrawable(R.drawable.scrim_top);
		bottomScrim=getResources().getDrawable(R.drawable.scrim_bottom);
		paint.setColor(0xFFFFFFFF);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH){
			setFitsSystemWindows(true);
			setClipChildren(false);
			setClipToPadding(false);
			setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GifRootLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		dragHelper.setEdgeSize(me.brasavel.appkit.utils.Dimens.dp(400.0F));
		setWillNotDraw(true);
		topScrim=getResources().getDrawable(R.drawable.scrim_top);
		bottomScrim=getResources().getDrawable(R.drawable.scrim_bottom);
		paint.setColor(0xFFFFFFFF);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH){
			setFitsSystemWindows(true);
			setClipChildren(false);
			setClipToPadding(false);
			setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		dragView=findViewById(R.id.drag);
		toolbarView=findViewById(R.id.toolbar);
		bottomPanelView=findViewById(R.id.photo_viewer_bottom_panel);
		setBackgroundColor(0xFF000000);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public WindowInsets onApplyWindowInsets(WindowInsets insets){
		return insets.consumeSystemWindowInsets();
	}

	/**
	 * The top and bottom system insets become the toolbar's top margin and the bottom panel's
	 * bottom margin. The insets are returned without being dispatched to children.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets){
		((MarginLayoutParams) toolbarView.getLayoutParams()).topMargin=insets.getSystemWindowInsetTop();
		((MarginLayoutParams) bottomPanelView.getLayoutParams()).bottomMargin=insets.getSystemWindowInsetBottom();
		return insets;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		// super.onLayout puts dragView back at its resting place; the saved offset then moves it
		// to where the last settle ended.
		super.onLayout(changed, l, t, r, b);
		dragView.offsetLeftAndRight(dragLeft);
		dragView.offsetTopAndBottom(dragTop);
	}

	@Override
	public void computeScroll(){
		// While settling, this requests a frame on every pass; once it stops, dragView's final
		// position is recorded.
		if (dragHelper.continueSettling(true)){
			ViewCompat.postInvalidateOnAnimation(this);
		}else{
			dragLeft=dragView.getLeft();
			dragTop=dragView.getTop();
		}
	}

	final Drawable topScrim;
	final Drawable bottomScrim;

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime){
		// Each scrim is painted just before its child, so it lies beneath the toolbar or panel and
		// spans from the layout edge to that child's far edge.
		if (child==toolbarView){
			topScrim.setBounds(0, 0, getWidth(), toolbarView.getBottom());
			topScrim.draw(canvas);
		}
		if (child==bottomPanelView){
			bottomScrim.setBounds(0, bottomPanelView.getTop(), getWidth(), getHeight());
			bottomScrim.draw(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		return dragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		dragHelper.processTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to dragHelper even when no child
		// handles it.
		return true;
	}

	@Override
	public void draw(Canvas canvas){
		if(navigationProvider==null || !navigationProvider.isActive()){
			super.draw(canvas);
			return;
		}
		if(insetRect==null){
			insetRect=navigationProvider.getDrawRect();
			int[] insets=navigationProvider.getInsets();
			if(insetRect!=null && insets!=null){
				// insets[0] trims the top and insets[1] the bottom. With no rectangle the cache
				// stays null and the next draw asks again. A rectangle without insets is used
				// untrimmed.
				insetRect.top+=insets[0];
				insetRect.bottom-=insets[1];
			}
		}
		if(insetRect==null){
			super.draw(canvas);
			return;
		}
		// Translating by minus this view's screen y maps the rectangle's vertical position into
		// local coordinates, and the clip keeps it within the padding. It is drawn before
		// super.draw, so the background hides it until that background fades.
		getLocationOnScreen(screenLocation);
		canvas.save();
		canvas.translate(0,-screenLocation[1]);
		canvas.clipRect(0, getPaddingTop(), canvas.getWidth(), canvas.getHeight()-getPaddingBottom());
		canvas.drawRect(insetRect, paint);
		canvas.restore();

		super.draw(canvas);
	}

	public void setBackgroundAlpha(int alpha){
		Drawable dr=getBackground();
		// Without a background nothing changes, scrims and panels included. Alpha 0..255 maps to
		// view alpha 0..1, so 127 gives about 0.5.
		if(dr!=null){
			dr.setAlpha(alpha);
			topScrim.setAlpha(alpha);
			bottomScrim.setAlpha(alpha);
			bottomPanelView.setAlpha(alpha/255f);
			toolbarView.setAlpha(alpha/255f);
		}
	}

	public int getBackgroundAlpha(){
		Drawable dr=getBackground();
		return dr!=null ? dr.getAlpha() : 0;
	}

	public void setNavigationProvider(@Nullable NavigationProvider p){
		navigationProvider=p;
	}

	@Override
	public void setOnKeyListener(View.OnKeyListener l){
		super.setOnKeyListener(l);
		keyListener=l;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// The stored listener gets the first chance; if it returns true, the event skips the
		// default dispatch.
		return (keyListener!=null && keyListener.onKey(this, event.getKeyCode(), event)) || super.dispatchKeyEvent(event);
	}

	/**
	 * Supplies the close action and an optional screen rectangle with top and bottom insets.
	 * isActive decides whether the rectangle is drawn and whether a release closes through the
	 * back key.
	 */
	public interface NavigationProvider{
		public boolean isActive();

		public void dismiss();

		@Nullable
		public Rect getDrawRect();

		@Nullable
		@Size(2)
		public int[] getInsets();
	}
}
