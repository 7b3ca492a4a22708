/*
 * Renders one good as a grid tile with a square, top-cropped photo, a title and a price, and opens
 * the good's page in GoodFragment when tapped. A null item hides the tile while keeping its space.
 */
package sova.x.ui.holder.market;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.imageloader.view.VKImageView;

import sova.x.R;
import sova.x.data.Good;
import sova.x.fragments.market.GoodFragment;
import sova.ui.holder.BaseHolder;

public final class GoodHolder extends BaseHolder implements View.OnClickListener {
    final TextView titleView = (TextView) findView(android.R.id.text1);
    final TextView subtitleView = (TextView) findView(android.R.id.text2);
    final VKImageView photoView = (VKImageView) findView(android.R.id.icon);

    public GoodHolder(ViewGroup parent) {
        super(R.layout.market_good_grid_item, parent);

        itemView.setOnClickListener(this);
        // Square cells, cropped around the top centre of the photo.
        photoView.setAspectRatio(1.0f);
        photoView.setActualScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
        photoView.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.0f));
    }

    @Override
    public final void bind(Object item) {
        Good good = (Good) item;
        if (good == null) {
            itemView.setVisibility(View.INVISIBLE);
            return;
        } else {
            itemView.setVisibility(View.VISIBLE);
        }
        // Uses the first photo at a width of 176dp; when there are no photos, the URL is null.
        String photoUrl = good.photos != null && good.photos.length > 0
                ? good.photos[0].getImageByWidth(me.brasavel.appkit.utils.Dimens.dp(176.0F)).url : null;
        photoView.load(photoUrl);
        titleView.setText(good.title);
        subtitleView.setText(good.price);
    }

    @Override
    public final void onClick(View v) {
        // Taps with no bound good are ignored.
        if (getItem() != null) {
            // The source here is always market, and the owner id together with the good id
            // identifies the item.
            new GoodFragment.Builder(GoodFragment.Builder.Source.market, ((Good) getItem()).ownerId,
                    ((Good) getItem()).id)
                    .go(v.getContext());
        }
    }

}
