/*
 * Draws card backgrounds behind groups of RecyclerView items and fills the space around them with
 * a flat paint. Each adapter position has a bitset from the ItemFlagsProvider. Bit 2 starts a card
 * at the item's top, bit 4 ends it at the item's bottom, and bit 1 extends it. For a plain linear
 * layout or a one-span grid, positions 0 and last also gain 0x20 and 0x40, which select the
 * first-top and last-bottom paddings. getItemOffsets turns the same bits into item insets built on
 * the drawable's padding. onDraw walks the visible children in top order, keeping an open card's
 * start in startY and the lowest drawn bottom in lastY, and drawBoundsDecor fills the strips
 * between each card and the edges.
 */
package sova.x.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.brasavel.appkit.utils.Dimens;

import sova.x.ui.bubble.ShadowDrawable;
import sova.x.ui.recyclerview.ItemFlagsProvider;
import sova.app.utils.L;

public class ItemDividerDecoration extends RecyclerView.ItemDecoration {
    private final ShadowDrawable dividerDrawable;
    private final RecyclerView.LayoutManager layoutManager;
    private int bottomPadding;
    private int topPadding;
    private final ItemFlagsProvider provider;
    /**
     * Replaces topPadding for items carrying 0x20, as lastBottomPadding replaces bottomPadding for
     * items carrying 0x40.
     */
    private int firstTopPadding;
    private int lastBottomPadding;
    /**
     * Fills the canvas when the adapter is empty. It starts at the same value as the dividerPaint
     * color and becomes 0 after hideBackground, which turns that fill off.
     */
    private int backgroundColor;

    private Paint dividerPaint;

    /**
     * Reused by drawBoundsDecor for every card, so drawing allocates no rects.
     */
    private final Rect paddingRect;

    /**
     * Filled and cleared within each onDraw call.
     */
    private final ArrayList<View> sortedChildViews;
    /**
     * Orders children by their layout top and ignores translation. A view compared with itself
     * gives 0.
     */
    private final Comparator<View> viewTopComparator;
    /**
     * When false, every dividerPaint fill is skipped, but the cards themselves are still drawn.
     */
    private boolean drawEnabled;

    private ItemDividerDecoration(Resources resources, ItemFlagsProvider provider, RecyclerView.LayoutManager layoutManager, boolean last) {
        this.backgroundColor = -1315344;
        this.paddingRect = new Rect();
        this.sortedChildViews = new ArrayList<>();
        this.viewTopComparator = new Comparator() {
            @Override
            public final int compare(Object o1, Object o2) {
                View view = (View) o1;
                View view2 = (View) o2;
                if (view.equals(view2)) {
                    return 0;
                }
                return view.getTop() - view2.getTop();
            }
        };
        this.drawEnabled = true;
        // A null provider fails here, at construction, rather than on the first getItemFlags call.
        if (provider == null) {
            throw new NullPointerException("provider must be not null");
        }

        this.provider = provider;
        this.layoutManager = layoutManager;
        this.dividerDrawable = new ShadowDrawable(-1, Dimens.dp(2.0f), last);
        this.dividerPaint = new Paint();
        this.dividerPaint.setColor(-1315344);
    }

    public ItemDividerDecoration(RecyclerView recyclerView, ItemFlagsProvider itemFlagsProvider, boolean hasStrip) {
        this(recyclerView.getResources(), itemFlagsProvider, recyclerView.getLayoutManager(), hasStrip);
    }

    /**
     * The adapter itself must implement ItemFlagsProvider, or the cast throws.
     */
    public ItemDividerDecoration(RecyclerView recyclerView, boolean hasStrip) {
        this(recyclerView, (ItemFlagsProvider) recyclerView.getAdapter(), hasStrip);
    }

    /**
     * Only the empty-adapter fill in onDraw is affected.
     */
    public final void hideBackground(int position) {
        this.backgroundColor = 0;
    }

    public final void setPaddings(int topPadding, int bottomPadding, int firstTopPadding, int lastBottomPadding) {
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        this.firstTopPadding = firstTopPadding;
        this.lastBottomPadding = lastBottomPadding;
    }

    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDraw(canvas, recyclerView, state);
        // With no adapter or no items, the whole canvas takes backgroundColor unless it is 0, and
        // nothing else is drawn.
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() <= 0) {
            if (this.backgroundColor != 0) {
                canvas.drawColor(this.backgroundColor);
            }
            return;
        }

        int left = recyclerView.getLeft() + recyclerView.getPaddingLeft();
        int right = recyclerView.getRight() - recyclerView.getPaddingRight();
        int lastY = 0;
        int startY = Integer.MIN_VALUE;

        // Sorting by top lets the lastY checks below handle cards in screen order.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            this.sortedChildViews.add(recyclerView.getChildAt(i));
        }

        Collections.sort(this.sortedChildViews, this.viewTopComparator);

        for (int i = 0; i < this.sortedChildViews.size(); i++) {
            View view = this.sortedChildViews.get(i);
            int adapterPosition = recyclerView.getChildAdapterPosition(view);
            // Children without an adapter position (negative) are skipped.
            if (adapterPosition >= 0) {
                boolean lastPosition = adapterPosition == recyclerView.getAdapter().getItemCount() - 1;

                // A child whose position is past the item count is covered with dividerPaint, and
                // the walk ends there.
                if (adapterPosition >= recyclerView.getAdapter().getItemCount()) {
                    if (this.drawEnabled) {
                        canvas.drawRect(0, (float) getItemTop(view), (float) canvas.getWidth(), (float) getItemBottom(view), this.dividerPaint);
                    }
                    break;

                } else {
                    int bitset = this.provider.getItemFlags(adapterPosition);
                    // The first and last items get 0x20 and 0x40 only for a one-span
                    // GridLayoutManager or a plain LinearLayoutManager; other grids keep the
                    // provider's bits, as in getItemOffsets.
                    if (!(this.layoutManager instanceof GridLayoutManager && ((GridLayoutManager) this.layoutManager).getSpanCount() == 1)
                            && (!(this.layoutManager instanceof LinearLayoutManager) || (this.layoutManager instanceof GridLayoutManager))) {


                    } else {
                        if (adapterPosition == 0) {
                            bitset |= 0x20;
                        }
                        if (adapterPosition == recyclerView.getAdapter().getItemCount() - 1) {
                            bitset |= 0x40;
                        }
                    }

                    // A card that starts and ends on this item spans its decorated bounds minus
                    // the chosen top and bottom paddings, and leaves no card open.
                    if ((bitset & 6) == 6) {
                        int top = getItemTop(view);
                        lastY = getItemBottom(view);

                        top += (bitset & 0x20) == 0x20 ? firstTopPadding : topPadding;

                        dividerDrawable.setBounds(left, top, right, lastY - ((bitset & 0x40) == 0x40 ? lastBottomPadding : bottomPadding));
                        drawBoundsDecor(canvas, dividerDrawable.getBounds(), (bitset & 0x20) == 0x20 ? firstTopPadding : topPadding,
                                (bitset & 0x40) == 0x40 ? lastBottomPadding : bottomPadding);
                        dividerDrawable.draw(canvas);
                        startY = Integer.MIN_VALUE;

                    } else if ((bitset & 2) == 2) {
                        // The start is kept even when nothing is drawn here, so a later item with
                        // bit 4 draws its card from this top.
                        startY = getItemTop(view);

                        // A group whose closing item is not on screen is drawn down to the last
                        // visible child or last item, extended by Dimens.dp(2.0f). It is drawn only if
                        // it ends at or below the previous card's bottom.
                        if (i == recyclerView.getChildCount() - 1 || lastPosition) {
                            int bottom = getItemBottom(view) + Dimens.dp(2.0f);
                            if (bottom >= lastY) {
                                dividerDrawable.setBounds(left, startY + ((bitset & 0x20) == 0x20 ? firstTopPadding : topPadding),
                                        right, bottom - ((bitset & 0x40) == 0x40 ? lastBottomPadding : bottomPadding));
                                drawBoundsDecor(canvas, dividerDrawable.getBounds(), (bitset & 0x20) == 0x20 ? firstTopPadding : topPadding,
                                        (bitset & 0x40) == 0x40 ? lastBottomPadding : bottomPadding);
                                dividerDrawable.draw(canvas);
                                lastY = bottom;
                            }
                        }

                    } else if ((bitset & 1) == 1) {
                        if (startY == Integer.MIN_VALUE) {
                            // A middle item with no open group starts its card Dimens.dp(5.0f) above its
                            // own top.
                            startY = getItemTop(view) - Dimens.dp(5.0f);
                        }
                        // The first visible child also draws, so a card whose starting item lies
                        // above the screen still shows.
                        if (i == recyclerView.getChildCount() - 1 || lastPosition || i == 0) {
                            int bottom = getItemBottom(view) + Dimens.dp(2.0f);
                            if (bottom >= lastY) {
                                dividerDrawable.setBounds(left, startY + ((bitset & 0x20) == 0x20 ? firstTopPadding : topPadding),
                                        right, bottom - ((bitset & 0x40) == 0x40 ? lastBottomPadding : bottomPadding));
                                drawBoundsDecor(canvas, dividerDrawable.getBounds(), (bitset & 0x20) == 0x20 ? firstTopPadding : topPadding,
                                        (bitset & 0x40) == 0x40 ? lastBottomPadding : bottomPadding);
                                dividerDrawable.draw(canvas);
                                lastY = bottom;
                            }
                        }

                    } else if ((bitset & 4) == 4) {
                        // An item with bit 4 and no open start draws a card over itself alone.
                        if (startY == Integer.MIN_VALUE) {
                            startY = getItemTop(view);
                        }

                        int bottom = getItemBottom(view);
                        if (bottom >= lastY) {
                            dividerDrawable.setBounds(left, startY + ((bitset & 0x20) == 0x20 ? firstTopPadding : topPadding),
                                    right, bottom - ((bitset & 0x40) == 0x40 ? lastBottomPadding : bottomPadding));

                            // When the paddings leave an empty or inverted rect, neither the card
                            // nor its surrounding fill is drawn, but lastY still moves to the
                            // item's bottom.
                            if (dividerDrawable.getBounds().bottom > dividerDrawable.getBounds().top) {
                                drawBoundsDecor(canvas, dividerDrawable.getBounds(), (bitset & 0x20) == 0x20 ? firstTopPadding : topPadding,
                                        (bitset & 0x40) == 0x40 ? lastBottomPadding : bottomPadding);
                                dividerDrawable.draw(canvas);
                            }
                            lastY = bottom;
                            startY = Integer.MIN_VALUE;
                        }

                    } else if (this.drawEnabled && bitset == 0) {
                        canvas.drawRect(0, (float) getItemTop(view), (float) canvas.getWidth(), (float) getItemBottom(view), this.dividerPaint);

                    }
                }
            }
        }

        // Fills from the lowest drawn card bottom down to the list's height. If no card was drawn,
        // lastY stays 0 and the fill covers the full height.
        if (this.drawEnabled && lastY < recyclerView.getHeight()) {
            canvas.drawRect(0.0f, (float) lastY, (float) canvas.getWidth(), (float) recyclerView.getHeight(), this.dividerPaint);
        }

        // Cleared so that the next frame starts from an empty list.
        this.sortedChildViews.clear();
    }

    /**
     * Adding the rounded translation keeps cards aligned with animating items. Example: decorated
     * top 100 and translationY 12.6 give 113.
     */
    private int getItemTop(View view) {
        return this.layoutManager.getDecoratedTop(view) + Math.round(view.getTranslationY());
    }

    private int getItemBottom(View view) {
        return this.layoutManager.getDecoratedBottom(view) + Math.round(view.getTranslationY());
    }

    /**
     * Paints dividerPaint around a card: strips outside the drawable's padding, Dimens.dp(2.0f) squares
     * at the inner corners, and the extra top and bottom bands. Each band is drawn only when part
     * of it is on screen.
     */
    private void drawBoundsDecor(Canvas canvas, Rect rect, int extraTop, int extraBottom) {
        if (!this.drawEnabled) {
            return;
        }
        if (rect.bottom < rect.top) {
            L.e("bad bounds", this.paddingRect);
        }
        // paddingRect now holds the drawable's padding plus the extra top and bottom bands, so the
        // side strips span only the card's inner height.
        this.dividerDrawable.getPadding(this.paddingRect);
        this.paddingRect.top += extraTop;
        this.paddingRect.bottom += extraBottom;
        if (this.paddingRect.left > 0) {
            canvas.drawRect(0.0f, (float) (rect.top + this.paddingRect.top), (float) (rect.left + this.paddingRect.left),
                    (float) (rect.bottom - this.paddingRect.bottom), this.dividerPaint);
            // Subtracting Math.min(0, extraTop) cancels a negative extraTop. Example: drawable top
            // padding 6 and extraTop -4 make paddingRect.top 2, and the squares start at rect.top
            // + 6.
            canvas.drawRect((float) (rect.left + this.paddingRect.left), (float) ((rect.top + this.paddingRect.top) - Math.min(0, extraTop)),
                    (float) ((rect.left + this.paddingRect.left) + Dimens.dp(2.0f)),
                    (float) (((rect.top + this.paddingRect.top) - Math.min(0, extraTop))+ Dimens.dp(2.0f)), this.dividerPaint);
            canvas.drawRect((float) (rect.left + this.paddingRect.left), (float) ((rect.bottom - this.paddingRect.bottom) - Dimens.dp(2.0f)),
                    (float) ((rect.left + this.paddingRect.left) + Dimens.dp(2.0f)), (float) (rect.bottom - this.paddingRect.bottom), this.dividerPaint);
        }
        if (this.paddingRect.right > 0) {
            canvas.drawRect((float) (rect.right - this.paddingRect.left), (float) (rect.top + this.paddingRect.top), (float) canvas.getWidth(),
                    (float) (rect.bottom - this.paddingRect.bottom), this.dividerPaint);
            canvas.drawRect((float) ((rect.right - this.paddingRect.right) - Dimens.dp(2.0f)),
                    (float) ((rect.top + this.paddingRect.top) - Math.min(0, extraTop)), (float) (rect.right - this.paddingRect.right),
                    (float) (((rect.top + this.paddingRect.top) - Math.min(0, extraTop)) + Dimens.dp(2.0f)), this.dividerPaint);
            canvas.drawRect((float) ((rect.right - this.paddingRect.right) - Dimens.dp(2.0f)),
                    (float) ((rect.bottom - this.paddingRect.bottom) - Dimens.dp(2.0f)), (float) (rect.right - this.paddingRect.right),
                    (float) (rect.bottom - this.paddingRect.bottom), this.dividerPaint);
        }
        // The top band is drawn only if its lower edge, rect.top + paddingRect.top, lies below the
        // canvas top.
        if (this.paddingRect.top > 0 && rect.top > (-this.paddingRect.top)) {
            canvas.drawRect(0.0f, (float) (rect.top - extraTop), (float) canvas.getWidth(), (float) ((rect.top + this.paddingRect.top) - Math.min(0, extraTop)), this.dividerPaint);
        }
        // The bottom band is skipped when the card ends at or below the canvas height.
        if (this.paddingRect.bottom > 0 && rect.bottom < canvas.getHeight()) {
            canvas.drawRect(0.0f, (float) (rect.bottom - this.paddingRect.bottom), (float) canvas.getWidth(), (float) (rect.bottom + extraBottom), this.dividerPaint);
        }
    }

    /**
     * Insets start from the drawable's padding and gain the top and bottom paddings chosen by 0x20
     * and 0x40. Edges are then removed by flag: bits 2 and 4 together keep both, 2 alone keeps
     * only the top, 4 alone only the bottom, and 1 alone keeps neither. Bits 8 and 0x10 clear the
     * right and left insets. Example: drawable top padding 6 and topPadding 8 give a top inset of
     * 14 for an item flagged 2.
     */
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        int adapterPosition = parent.getChildAdapterPosition(view);
        // Positions past the item count get no inset and skip adjustOffsets.
        if (adapterPosition >= parent.getAdapter().getItemCount()) {
            rect.set(0, 0, 0, 0);
            return;
        }

        this.dividerDrawable.getPadding(rect);

        int i = this.provider.getItemFlags(adapterPosition);

        // This method reads the layout manager from parent, while onDraw uses the one captured at
        // construction.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (!(layoutManager instanceof GridLayoutManager && ((GridLayoutManager) layoutManager).getSpanCount() == 1)) {
            boolean z2 = layoutManager instanceof LinearLayoutManager && !(layoutManager instanceof GridLayoutManager);
            if (z2) {
                if (adapterPosition == 0) {
                    i |= 0x20;
                }
                if (adapterPosition == parent.getAdapter().getItemCount() - 1) {
                    i |= 0x40;
                }
            }

        } else {
            if (adapterPosition == 0) {
                i |= 0x20;
            }
            if (adapterPosition == parent.getAdapter().getItemCount() - 1) {
                i |= 0x40;
            }
        }

        rect.top += (i & 0x20) == 0x20 ? this.firstTopPadding : this.topPadding;
        rect.bottom += (i & 0x40) == 0x40 ? this.lastBottomPadding : this.bottomPadding;

        if ((i & 6) == 6) {
            // an item with both edges keeps its full offsets

        } else if ((i & 2) == 2) {
            rect.bottom = 0;

        } else if ((i & 4) == 4) {
            rect.top = 0;

        } else if ((i & 1) == 1) {
            rect.bottom = 0;
            rect.top = 0;
        }

        if ((i & 8) == 8) {
            rect.right = 0;
        }
        if ((i & 0x10) == 0x10) {
            rect.left = 0;
        }

        adjustOffsets(rect, adapterPosition);
    }

    /**
     * An empty hook called last in getItemOffsets, so a subclass can change the final insets for
     * an adapter position.
     */
    protected void adjustOffsets(Rect rect, int i) {
    }

    public final void setDrawEnabled(boolean enabled) {
        this.drawEnabled = enabled;
    }
}
