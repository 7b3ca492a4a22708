/*
 * A horizontal list that sizes its items from its own width so that the last visible item is cut
 * off at the edge. On each measure pass it picks a shared item width and pushes it to the adapter
 * and to the attached view holders that implement ColumnCountListener. It then caps the height
 * from that width. With no adapter, the measure specs pass through unchanged.
 */
package sova.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import me.brasavel.appkit.views.UsableRecyclerView;
import sova.x.R;

public class HorizontalRecyclerView extends UsableRecyclerView{

	private int minItemWidth=8;
	private int sidePadding=16;
	private int maxItemWidth=16;

	public HorizontalRecyclerView(Context context){
		super(context);
	}

	public HorizontalRecyclerView(Context context, AttributeSet attrs){
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public HorizontalRecyclerView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Missing attributes keep the field
	 * defaults, which are raw pixels. The one-argument constructor never reads attributes.
	 */
	private void readAttributes(Context context, AttributeSet attrs){
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.HorizontalRecyclerView);
		if(a!=null){
			minItemWidth=a.getDimensionPixelSize(R.styleable.HorizontalRecyclerView_hrvMinItemWidth, minItemWidth);
			sidePadding=a.getDimensionPixelSize(R.styleable.HorizontalRecyclerView_hrvSidePadding, sidePadding);
			maxItemWidth=a.getDimensionPixelSize(R.styleable.HorizontalRecyclerView_hrvMaxItemWidth, maxItemWidth);
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		RecyclerView.Adapter adapter=getAdapter();
		if (adapter!=null) {
			int width = View.MeasureSpec.getSize(widthSpec) - getPaddingLeft();
			int itemCount = adapter.getItemCount();
			int columnWidth = maxItemWidth;
			// Pick the item width closest to the minimum that leaves a partially visible item at the edge
			for (int i = 0; i < itemCount; i++) {
				int newColumnWidthFloor = (int) (width / (i + 0.8));
				int newColumnWidthCeil = (int) (width / (i + 0.2));
				if (minItemWidth > newColumnWidthCeil) {
					break;
				}
				if (minItemWidth <= newColumnWidthCeil && minItemWidth >= newColumnWidthFloor) {
					columnWidth = minItemWidth;
				}
				if (newColumnWidthFloor >= minItemWidth && columnWidth - minItemWidth > newColumnWidthFloor - minItemWidth) {
					columnWidth = newColumnWidthFloor;
				}
				if (newColumnWidthCeil >= minItemWidth && columnWidth - minItemWidth > newColumnWidthCeil - minItemWidth) {
					columnWidth = newColumnWidthCeil;
				}
			}

			for (int i = getChildCount() - 1; i >= 0; i--) {
				ViewHolder holder = getChildHolder(getChildAt(i));
				if (holder instanceof ColumnCountListener) {
					((ColumnCountListener) holder).setItemWidth(columnWidth);
				}
			}
			if (adapter instanceof ColumnCountListener) {
				((ColumnCountListener) adapter).setItemWidth(columnWidth);
			}
			// The height grows by however much the chosen width exceeds the minimum, plus the side
			// padding. AT_MOST lets the content be shorter than this.
			int height = columnWidth - minItemWidth + sidePadding;
			heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthSpec, heightSpec);
	}

	public interface ColumnCountListener{
		public void setItemWidth(int itemWidth);
	}
}
