/*
 * Draws a compact pager aligned to the view's right edge: an optional jump-to-first arrow, the
 * previous page, the current page, the next page and an optional jump-to-last arrow, all over a
 * background drawable. onDraw both paints these items and rebuilds the itemWidths/itemPages hit
 * table and totalWidth. onTouchEvent then reads that table to map a tap to a page and report it to
 * the PageSelectListener. Because the state is shared this way, taps are resolved against the
 * layout of the last draw, and the setters only store a value and invalidate.
 */
package sova.x.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vk.core.ui.Font;

import me.brasavel.appkit.utils.Dimens;

import sova.x.Density;
import sova.x.R;

public class PaginationView extends View {
	static final int edgeMargin = Dimens.dp(3f);
	static final int buttonPadding = Dimens.dp(2f)*2;
	static final int charWidth = buttonPadding*2;
	static final int topInset = Dimens.dp(2f);
	static final int baselineOffset = Dimens.dp(10f);
	/**
	 * charWidth is four times dp(2) and minItemWidth is four charWidths, so measureItemWidth gives
	 * one- and two-digit pages the same width.
	 */
	static final int minItemWidth = charWidth*4;
	static final int arrowWidth = Dimens.dp(32f);

	/**
	 * Pages are 1-based, and the setters do not clamp currentPage against pageCount.
	 */
	private int currentPage=3, pageCount=20, activeColor;
	private Drawable background, leftArrow, rightArrow;
	private Paint textPaint, inactivePaint;
	/**
	 * Parallel hit table filled by onDraw: the width of each touch region in order from the
	 * strip's left, and the page it selects. The current page and unused slots hold -1, and at
	 * most five of the six slots are used.
	 */
	private int[] itemWidths=new int[6];
	private int[] itemPages=new int[6];
	private int totalWidth;
	private PageSelectListener listener;

	public interface PageSelectListener{
		public void onPageSelected(int page);
	}

	public PaginationView(Context context){
		super(context);
		init();
	}

	public PaginationView(Context context, AttributeSet a){
		super(context, a);
		init();
	}

	private void init(){
		activeColor=getResources().getColor(R.color.header_blue);
		background=getResources().getDrawable(R.drawable.bg_discussions_paginator);
		leftArrow=getResources().getDrawable(R.drawable.ic_discussions_jump_left);
		rightArrow=getResources().getDrawable(R.drawable.ic_discussions_jump_right);
		textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Font.Medium.getTypeface());
		textPaint.setTextSize(Density.dp(14f));
		textPaint.setColor(activeColor);
		inactivePaint=new Paint(textPaint);
		inactivePaint.setColor(getResources().getColor(R.color.gray));
	}

	public void setPageCount(int count){
		pageCount=count;
		invalidate();
	}

	public void setCurrentPage(int page){
		currentPage=page;
		invalidate();
	}

	public int getCurrentPage(){
		return currentPage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if(getVisibility()!=VISIBLE || !isEnabled())
			return false;
		// Converts the tap to a coordinate measured from the left edge of the right-aligned strip,
		// whose width comes from the last onDraw.
		int x=(int) (ev.getX() - getWidth() + totalWidth);
		if(x<0 || x>totalWidth)
			return false;
		int action=ev.getAction() & MotionEvent.ACTION_MASK;
		if(action==MotionEvent.ACTION_UP){
			int itemStart=0;
			// Walks the regions left to right, accumulating each start; unused slots have zero
			// width.
			for(int i=0; i<itemWidths.length; i++){
				if(x>=itemStart && x<=itemStart+itemWidths[i]){
					if(listener!=null)
						listener.onPageSelected(itemPages[i]);
					invalidate();
					return true;
				}
				itemStart+=itemWidths[i];
			}
		}
		// Consuming every in-bounds event, including ACTION_DOWN, is what lets the view receive
		// the later ACTION_UP.
		return true;
	}

	@Override
	public void onDraw(Canvas canvas){
		for(int i=0; i<itemWidths.length; i++){
			itemWidths[i]=0;
			itemPages[i]=-1;
		}
		int count=0;
		int x=edgeMargin;
		totalWidth=edgeMargin;
		int extraWidth=0;

		// The jump-to-first arrow appears from page 3 on. On pages 1 and 2 its space shrinks to
		// charWidth of padding, which extraWidth folds into the next item's hit width.
		if(currentPage>2){
			itemWidths[count] = arrowWidth;
			itemPages[count] = 1;
			totalWidth += itemWidths[count];
			count++;
		}else{
			totalWidth+=charWidth;
			extraWidth=charWidth;
		}

		if(currentPage>1){
			totalWidth+=measureItemWidth(currentPage-1);
			itemWidths[count]=extraWidth+measureItemWidth(currentPage-1);
			itemPages[count]=currentPage-1;
			extraWidth=0;
			count++;
		}

		totalWidth+=measureItemWidth(currentPage);
		itemWidths[count]=extraWidth+measureItemWidth(currentPage);
		itemPages[count]=-1;
		count++;
		extraWidth=0;

		if(currentPage<pageCount){
			totalWidth+=measureItemWidth(currentPage+1);
			itemWidths[count]=extraWidth+measureItemWidth(currentPage+1);
			itemPages[count]=currentPage+1;
			extraWidth=0;
			count++;
		}

		// The jump-to-last arrow appears only while at least two pages follow; otherwise the
		// closing padding is added to the last item's hit width. Example: page 3 of 20 gives
		// regions for pages 1, 2, 3, 4 and 20.
		if(currentPage<pageCount-1){
			totalWidth+=arrowWidth;
			itemWidths[count]=arrowWidth;
			itemPages[count]=pageCount;
			extraWidth=0;
			count++;
		}else{
			totalWidth+=charWidth;
			itemWidths[count-1]+=charWidth;
		}
		totalWidth+=edgeMargin;

		canvas.save();
		// Right-aligns the strip; every coordinate below is measured from its left edge.
		canvas.translate(getWidth()-totalWidth, 0);

		background.setBounds(0, 0, totalWidth, getHeight());
		background.draw(canvas);

		if(currentPage>2){
			int arrowY=(getHeight()-leftArrow.getIntrinsicHeight())/2;
			leftArrow.setBounds(edgeMargin+buttonPadding, arrowY, edgeMargin+buttonPadding+leftArrow.getIntrinsicWidth(), arrowY+leftArrow.getIntrinsicHeight());
			leftArrow.draw(canvas);
			x+=arrowWidth;
		}else{
			x+=charWidth;
		}
		if(currentPage>1){
			// Neighbour pages use the gray paint with a one-pixel translucent underline, while the
			// current page uses the accent color with a topInset-thick underline.
			drawPageItem(canvas, String.valueOf(currentPage-1), x, topInset, measureItemWidth(currentPage-1), getHeight()-charWidth, inactivePaint, 1, 0x26000000, getHeight()-baselineOffset-buttonPadding);
			x+=measureItemWidth(currentPage-1);
		}
		drawPageItem(canvas, String.valueOf(currentPage), x, topInset, measureItemWidth(currentPage), getHeight()-charWidth, textPaint, topInset, activeColor, getHeight()-baselineOffset-buttonPadding);
		x+=measureItemWidth(currentPage);
		if(currentPage<pageCount){
			drawPageItem(canvas, String.valueOf(currentPage+1), x, topInset, measureItemWidth(currentPage+1), getHeight()-charWidth, inactivePaint, 1, 0x26000000, getHeight()-baselineOffset-buttonPadding);
			x+=measureItemWidth(currentPage+1);
		}
		if(currentPage<pageCount-1){
			int arrowY=(getHeight()-rightArrow.getIntrinsicHeight())/2;
			rightArrow.setBounds(x+buttonPadding, arrowY, x+buttonPadding+rightArrow.getIntrinsicWidth(), arrowY+rightArrow.getIntrinsicHeight());
			rightArrow.draw(canvas);
		}

		canvas.restore();
	}

	/**
	 * Example: page 7 gives max(3*charWidth, 4*charWidth) = 4*charWidth, and page 100 gives
	 * 5*charWidth.
	 */
	private static int measureItemWidth(int page){
		return Math.max((String.valueOf(page).length()+2)*charWidth, minItemWidth);
	}

	/**
	 * Centers the text horizontally in width and puts the baseline half the spare height below
	 * y+textSize, then draws a lineHeight-tall bar at lineTop in lineColor. The paint's color is
	 * restored because the same paints are reused for every item.
	 */
	private static void drawPageItem(Canvas canvas, String text, int x, int y, int width, int height, Paint paint, int lineHeight, int lineColor, int lineTop){
		float tw=paint.measureText(text);
		int oldColor=paint.getColor();
		canvas.drawText(text, x+(width-tw)/2, y+paint.getTextSize()+(height-paint.getTextSize())/2, paint);
		paint.setColor(lineColor);
		canvas.drawRect(x, lineTop, x+width, lineTop+lineHeight, paint);
		paint.setColor(oldColor);
	}

	public void setListener(PageSelectListener listener){
		this.listener=listener;
	}

	public int getPageCount(){
		return pageCount;
	}
}
