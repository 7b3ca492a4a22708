/*
 * Gives the view animated by an ObjectAnimator a hardware layer when the animation starts and
 * removes it when the animation ends. Other animators and non-View targets are ignored.
 */
package sova.x.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public final class LayerTypeListener implements Animator.AnimatorListener
  {
    /**
     * Nothing is done here because a cancelled Animator still calls onAnimationEnd, which resets
     * the layer.
     */
    @Override
    public final void onAnimationCancel(Animator animator)
      {
      }
    
    @Override
    public final void onAnimationEnd(Animator animator)
      {
        if ((animator instanceof ObjectAnimator))
        {
          Object target = ((ObjectAnimator)animator).getTarget();
          if ((target instanceof View))
              ((View)target).setLayerType(View.LAYER_TYPE_NONE, null);
        }
      }
    
    @Override
    public final void onAnimationRepeat(Animator animator)
      {
      }
    
    @Override
    public final void onAnimationStart(Animator animator)
      {
        if ((animator instanceof ObjectAnimator))
        {
          Object target = ((ObjectAnimator)animator).getTarget();
          if ((target instanceof View))
              ((View)target).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
      }
  }
