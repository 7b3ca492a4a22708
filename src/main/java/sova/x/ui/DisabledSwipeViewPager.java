/*
 * Pager that ignores all touch input while disabled, so setEnabled(false) stops swiping between
 * pages.
 */
package sova.x.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class DisabledSwipeViewPager extends ViewPager
  {
    protected DisabledSwipeViewPager()
      {
        super(null);
      }
    
    public DisabledSwipeViewPager(Context context)
      {
        super(context);
      }
    
    public DisabledSwipeViewPager(Context context, AttributeSet attrs)
      {
        super(context, attrs);
      }
    
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event)
      {
        // Returning false lets child views keep the gesture instead of the pager taking it.
        if (!isEnabled())
          return false;
        return super.onInterceptTouchEvent(event);
      }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event)
      {
        if (!isEnabled())
          return false;
        // Any exception thrown while the pager handles the event is caught, and the event is
        // reported as not handled.
        try
          {
            boolean handled = super.onTouchEvent(event);
            return handled;
          }
        catch (Exception e)
          {
          }
        return false;
      }
  }
