/*
 * Draws a row of five stars that fill up to the rating, splitting one star at the fractional
 * boundary. A single star Path is built once in the constructors and reused for every star,
 * together with one paint for filled stars and one for empty stars.
 */
package sova.x.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import sova.x.Density;

public class RatingView extends View{
	private static final int starSize=Density.dp(14.1f), starSpacing=Density.dp(2.5f);
	private Paint filledPaint, emptyPaint;
	private float rating;
	private Path starPath;

	public RatingView(Context context) {
		super(context);
		initStar();
	}

	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initStar();
	}

	public RatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initStar();
	}

	private void initStar(){
		starPath=new Path();
		// Outer points lie on a circle of radius starSize/2 every 72 degrees, starting at the top.
		// Inner points sit 36 degrees later at 40% of that radius, giving ten vertices in all.
		double radOuter=Math.toRadians(72);
		double radInner=Math.toRadians(36);
		double scale=.4f;
		int vx=starSize/2;
		int vy=starSize/2;
		starPath.moveTo(vx, vy-vy);
		for (int i=0; i<5; i++){
			double radAngle=i*radOuter;
			double dx=Math.sin(radAngle)*vx;
			double dy=Math.cos(radAngle)*vy;
			starPath.lineTo((float) (vx-dx), (float) (vy-dy));
			dx=Math.sin(radAngle+radInner)*vx*scale;
			dy=Math.cos(radAngle+radInner)*vy*scale;
			starPath.lineTo((float) (vx-dx), (float) (vy-dy));
		}
		starPath.close();
		filledPaint=new Paint();
		filledPaint.setAntiAlias(true);
		filledPaint.setColor(0xff8b8e8f);
		emptyPaint=new Paint();
		emptyPaint.setAntiAlias(true);
		emptyPaint.setColor(0xffdbdbdb);
	}

	public void setRating(float rating){
		this.rating=rating;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// True only for non-integer ratings. For example, 3.4 fills stars one to three, makes the
		// fourth star partial and leaves the fifth empty.
		boolean partialStar=Math.floor(rating)!=Math.ceil(rating);
		canvas.translate(0, getHeight()/2-starSize/2);
		for(int i=0; i<5; i++){
			canvas.save();
			canvas.translate(starSize*i+starSpacing*i+getPaddingLeft(), 0);
			Path path;
			Paint paint;
			if(partialStar && i+1==Math.ceil(rating)){
				canvas.save();
				// The filled part covers round(starSize*fraction) pixels from the star's left,
				// which is 0.4 of the width for 3.4. The second clip limits the empty paint to the
				// remainder and stays in effect until the restore after drawing.
				canvas.clipRect(0, 0, Math.round(starSize*(rating-Math.floor(rating))), canvas.getHeight());
				canvas.drawPath(starPath, filledPaint);
				canvas.restore();
				long clipStart=Math.round(starSize*(rating-Math.floor(rating)));
				canvas.clipRect(clipStart, 0, canvas.getWidth(), canvas.getHeight());
				path=starPath;
				paint=emptyPaint;
			}else{
				path=starPath;
				// A whole star fills when its 1-based index does not exceed the rating, so ratings
				// above 5 fill all stars and ratings at or below 0 fill none.
				paint=(i+1)<=rating ? filledPaint : emptyPaint;
			}
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}
}
