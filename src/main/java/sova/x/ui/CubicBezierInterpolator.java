/*
 * Eases animation progress along a cubic Bézier curve from (0,0) to (1,1), bent by two control
 * points given to the constructor. Each call first finds the curve parameter t whose x equals the
 * input, then returns y at that t. The coefficients live in fields and are recomputed on every
 * call.
 */
package sova.x.ui;

import android.graphics.PointF;
import android.view.animation.Interpolator;

public final class CubicBezierInterpolator implements Interpolator
  {
    protected PointF coefficientA = new PointF();
    protected PointF coefficientB = new PointF();
    protected PointF coefficientC = new PointF();
    protected PointF endPoint;
    protected PointF startPoint;
    
    /**
     * Only the x coordinates must lie in [0, 1]; y is not checked, so the curve may overshoot
     * below 0 or above 1.
     */
    private CubicBezierInterpolator(PointF point1, PointF point2) throws IllegalArgumentException
      {
        if ((point1.x < 0.0F) || (point1.x > 1.0F))
          throw new IllegalArgumentException("startX value must be in the range [0, 1]");
        if ((point2.x < 0.0F) || (point2.x > 1.0F))
          throw new IllegalArgumentException("endX value must be in the range [0, 1]");
        this.startPoint = point1;
        this.endPoint = point2;
      }
    
    private CubicBezierInterpolator(float startX, float startY, float endX, float endY)
      {
        this(new PointF(startX, startY), new PointF(endX, endY));
      }
    
    public CubicBezierInterpolator(double startX, double startY, double endX, double endY)
      {
        this((float)startX, (float)startY, (float)endX, (float)endY);
      }
    
    @Override
    public final float getInterpolation(float input)
      {
        float t = input;
        // Newton-Raphson iterations solving x(t) = input for t
        for (int i = 1; i < 14; i++)
          {
            this.coefficientC.x = (3.0F * this.startPoint.x);
            this.coefficientB.x = (3.0F * (this.endPoint.x - this.startPoint.x) - this.coefficientC.x);
            this.coefficientA.x = (1.0F - this.coefficientC.x - this.coefficientB.x);
            // Example: control points (0,0) and (1,1) give C=0, B=3 and A=-2, so x(t)=3t²-2t³;
            // input 0.5 gives x=0.5 and error 0, the loop stops, and y(0.5)=0.5.
            float error = t * (this.coefficientC.x + t * (this.coefficientB.x + t * this.coefficientA.x)) - input;
            if (Math.abs(error) < 0.001)
              break;
            // This step divides by the slope x'(t). After 13 steps the last t is kept, even if its
            // error is still 0.001 or more.
            t -= error / (this.coefficientC.x + t * (2.0F * this.coefficientB.x + 3.0F * this.coefficientA.x * t));
          }
        this.coefficientC.y = (3.0F * this.startPoint.y);
        this.coefficientB.y = (3.0F * (this.endPoint.y - this.startPoint.y) - this.coefficientC.y);
        this.coefficientA.y = (1.0F - this.coefficientC.y - this.coefficientB.y);
        return t * (this.coefficientC.y + t * (this.coefficientB.y + t * this.coefficientA.y));
      }
  }
