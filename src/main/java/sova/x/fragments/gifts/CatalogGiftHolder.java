/*
 * Binds one catalog gift into a grid cell. The image is loaded at a size taken from a dimension
 * resource and dimmed when the gift is disabled. The caption shows one of three things: an
 * unavailable notice, the remaining count of a limited gift, or its price. After construction the
 * owner sets the photo size and the listener through chained setters. Taps on the photo or the
 * whole cell both pass the bound item to that listener.
 */
package sova.x.fragments.gifts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.ui.Font;
import com.vk.imageloader.view.VKImageView;

import sova.x.R;
import sova.x.api.models.CatalogedGift;
import sova.x.callbacks.ItemClickListener;
import sova.ui.holder.BaseHolder;

final class CatalogGiftHolder extends BaseHolder<CatalogedGift> implements View.OnClickListener {

    private final VKImageView photo;
    private final TextView title;
    private int minSize = itemView.getContext()
            .getResources().getDimensionPixelSize(R.dimen.gift_category_min_size);

    @Override
    public final void bind(final CatalogedGift gift) {
        // hasGifts requires a limited, enabled gift with a positive remaining count. For example,
        // remaining 3 gives the remaining-count plural in medium type, while remaining 0 or null
        // falls back to the price text.
        boolean hasGifts = gift.isLimited() && !gift.disabled && gift.remaining != null && gift.remaining > 0;
        photo.setAlpha(gift.disabled ? 0.5f : 1f);
        title.setTypeface(hasGifts ? Font.Medium.getTypeface() : null);
        title.setTextColor(hasGifts ? -11435592 : -7301991);
        title.setText(gift.disabled ? getString2(R.string.unavailable)
                        : hasGifts ? getQuantityString2(R.plurals.gifts_remains, gift.remaining, gift.remaining)
                        : getQuantityString2(R.plurals.balance_votes, gift.price, gift.price));
        photo.load(gift.gift.getImageUrl(minSize));
    }

    public CatalogGiftHolder(ViewGroup parent) {
        super(R.layout.gifts_catalog_item, parent);
        photo = (VKImageView) findView(R.id.photo);
        title = (TextView) findView(R.id.title);
        photo.setOnClickListener(this);
        itemView.setOnClickListener(this);
        photo.setFixedSize(fixedSize);

    }

    /**
     * This starts at 0, so the constructor hands 0 to the photo, and setFixedSize only touches the
     * photo when the value actually changes.
     */
    private int fixedSize;

    public final CatalogGiftHolder setFixedSize(int fixedSize) {
        if (fixedSize != this.fixedSize) {
            this.fixedSize = fixedSize;
            photo.setFixedSize(this.fixedSize);
        }
        return this;
    }

    private ItemClickListener<CatalogedGift> clickListener;

    public final CatalogGiftHolder setClickListener(ItemClickListener<CatalogedGift> clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    public final void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClick(getItem());
        }
    }
}
