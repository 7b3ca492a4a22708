/*
 * Shows a tiles widget as a row of TileItemView children inside a horizontal scroll view with its
 * scroll bars hidden. ListWidgetLayout manages the children: getViewHost directs them into the
 * horizontal container, and createItemView makes each one. onWidgetClick sets the child count to
 * the number of tiles, then binds each tile model to the item view at the same index.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

import sova.x.Density;
import sova.x.R;
import sova.x.api.widget.Widget;
import sova.x.api.widget.WidgetTiles;

public final class TilesWidgetView extends ListWidgetLayout<TileItemView> {

    private final LinearLayout tilesContainer;

    public TilesWidgetView(Context context) {
        this(context, null);
    }

    private TilesWidgetView(Context context, @Nullable AttributeSet attrs) {
        this(context, null, 0);
    }

    private TilesWidgetView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        setPadding(0, 0, 0, Density.dp(8));

        // Subtracts the tile's own inner padding so tile content lines up with the post's side
        // padding; a 16dp dimension, for example, gives 10dp here plus 6dp inside each tile.
        int sidePadding = (int) context.getResources().getDimension(R.dimen.post_side_padding) - TileItemView.sidePadding;
        tilesContainer = new LinearLayout(context);
        tilesContainer.setOrientation(LinearLayout.HORIZONTAL);
        tilesContainer.setPadding(sidePadding, 0, sidePadding, 0);
        HorizontalScrollView tilesScrollView = new HorizontalScrollView(context);
        tilesScrollView.setHorizontalScrollBarEnabled(false);
        tilesScrollView.setVerticalScrollBarEnabled(false);
        tilesScrollView.addView(tilesContainer);

        addView(tilesScrollView);
    }

    @Override
    protected final ViewGroup getViewHost() {
        return tilesContainer;
    }

    @Override
    public final void onWidgetClick(Widget widget) {
        super.onWidgetClick(widget);

        if(widget instanceof WidgetTiles) {
            List<WidgetTiles.Item> tiles = ((WidgetTiles) widget).getItems();
            // items is indexed right after this call, so it depends on setChildCount leaving at
            // least tiles.size() item views.
            super.setChildCount(tiles.size());
            for(int i = 0; i < tiles.size(); i++) {
                items.get(i).bind(tiles.get(i));
            }
        }
    }

    @NonNull
    @Override
    protected final TileItemView createItemView(Context context) {
        return new TileItemView(context);
    }
}
