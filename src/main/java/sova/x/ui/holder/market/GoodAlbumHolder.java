/*
 * Renders one market album tile in a grid, showing a cover image, a title and a pluralized goods
 * count. A tap opens MarketFragment filtered to that album. A null item hides the tile but keeps
 * its space, so an empty slot still holds its place in the grid.
 */
package sova.x.ui.holder.market;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.imageloader.view.VKImageView;

import sova.x.R;
import sova.x.data.GoodAlbum;
import sova.x.fragments.market.MarketFragment;
import sova.ui.holder.BaseHolder;

public final class GoodAlbumHolder extends BaseHolder implements View.OnClickListener {
    /**
     * Field initializers run after the superclass constructor returns and before the rest of this
     * constructor, so these lookups precede the listener and image setup below.
     */
    final TextView titleView = (TextView) findView(android.R.id.text1);
    final TextView subtitleView = (TextView) findView(android.R.id.text2);
    final VKImageView photoView = (VKImageView) findView(android.R.id.icon);

    public GoodAlbumHolder(ViewGroup parent) {
        super(R.layout.market_good_album_grid_item, parent);

        itemView.setOnClickListener(this);
        // Crops to a fixed aspect ratio around a focus point that is horizontally centred at y=0,
        // so the top edge of the photo stays visible.
        photoView.setAspectRatio(1.5172414f);
        photoView.setActualScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
        photoView.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.0f));
    }

    @Override
    public final void bind(Object item) {
        GoodAlbum album = (GoodAlbum) item;
        // INVISIBLE rather than GONE keeps the cell's size, so a null placeholder still occupies
        // its grid slot.
        if (album == null) {
            itemView.setVisibility(View.INVISIBLE);
            return;
        } else {
            itemView.setVisibility(View.VISIBLE);
        }
        // Requests the cover version for a width of 176dp converted to pixels; when there is no
        // photo, a null URL is passed to load.
        String photoUrl = album.photo != null
                ? album.photo.getImageByWidth(me.brasavel.appkit.utils.Dimens.dp(176.0F)).url : null;
        photoView.load(photoUrl);
        titleView.setText(album.title);
        // album.count both chooses the plural form and fills the format argument; for example, 1
        // picks the singular string with 1 substituted.
        subtitleView.setText(getResources2().getQuantityString(R.plurals.goods_count,
                album.count, album.count));
    }

    @Override
    public final void onClick(View v) {
        // Opens the album owner's market scoped to this album id, with the album title as the
        // screen title.
        new MarketFragment.Builder(((GoodAlbum) getItem()).ownerId)
                .setAlbumId(((GoodAlbum) getItem()).id)
                .setTitle(((GoodAlbum) getItem()).title)
                .go(v.getContext());
    }

}
