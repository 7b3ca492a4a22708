/*
 * Binds one sticker pack row in the store list: the image, a title with an optional "new" marker,
 * a subtitle, a price or state button and a gift button. The constructor looks up the views once,
 * wires every click listener and keeps the catalog section that decides whether gifting is
 * allowed. bind stores the item on the buy button and on the error view as tags. The click
 * handlers read getItem(), so bind must run before taps are handled. applyState is static and
 * takes its views as parameters, so it uses no holder state. Row taps open the pack details, and
 * gift taps request a gift and open the send screen.
 */
package sova.x.fragments.stickers;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.core.drawable.CircularProgressDrawable;
import com.vk.core.drawable.TintedDrawable;
import com.vk.core.util.ToastUtils;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.extensions.ProgressKtKt;
import com.vk.imageloader.view.VKImageView;

import io.reactivex.functions.Consumer;

import sova.x.Density;
import sova.x.R;
import sova.x.api.gifts.GiftSendRequest;
import sova.x.api.models.PaymentType;
import sova.api.store.StoreGetCatalog;
import sova.x.data.PurchasesManager;
import sova.x.fragments.gifts.GiftSendFragment;
import sova.ui.holder.BaseHolder;

public final class StickerItemHolder extends BaseHolder implements View.OnClickListener {
    /**
     * Catalog section for this list. Its canGift sets the gift button state and guards the gift
     * tap, and its giftInfo is passed to the gift screen.
     */
    StoreGetCatalog.CatalogSection catalog;
    /**
     * Outer listener for the buy button, the button wrapper and error-free error taps. It only
     * receives a view and finds the item through that view's tag.
     */
    private final View.OnClickListener clickListener;
    private TextView button;
    private TextView title;
    private TextView subtitle;
    private ProgressBar progress;
    private View errorView;
    private View okView;
    private VKImageView photo;
    private ImageView giftButton;
    private FrameLayout giftWrapper;
    private FrameLayout buttonWrapper;

    @Override
    public final void bind(Object obj) {
        // obj must be a StickerStockItem; any other type throws ClassCastException here.
        StickerStockItem s = (StickerStockItem) obj;
        this.photo.load(s.getImageUrl());
        this.title.setText(s.getTitle());
        if (s.isNew()) {
            Drawable d = this.itemView.getContext().getResources().getDrawable(R.drawable.ic_stickers_list_new);
            // setCompoundDrawables draws with the drawable's own bounds rather than its intrinsic
            // size, so the marker is sized explicitly to a 7dp square.
            d.setBounds(0, 0, Density.dp(7.0f), Density.dp(7.0f));
            this.title.setCompoundDrawables(d, null, null, null);
            this.title.setCompoundDrawablePadding(Density.dp(8.0f));
        } else {
            // Holders are reused, so the marker must be cleared, or a recycled row would keep the
            // previous pack's "new" dot.
            this.title.setCompoundDrawables(null, null, null, null);
        }
        this.subtitle.setText(s.getSubtitle());
        applyState(s, this.button, this.okView, this.progress, this.errorView);
        // The gift button is styled green and enabled, or gray and disabled. onClick checks
        // canGift again, so the disabled state is not the only guard.
        if (this.catalog.canGift(s)) {
            this.giftButton.setBackgroundResource(R.drawable.vkui_bg_button_green);
            this.giftButton.setImageDrawable(new TintedDrawable(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.ic_gift_16), ContextCompat.getColor(this.itemView.getContext(), R.color.white)));
            this.giftButton.setEnabled(true);
        } else {
            this.giftButton.setBackgroundResource(R.drawable.vkui_bg_label_gray);
            this.giftButton.setImageDrawable(new TintedDrawable(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.ic_gift_16), ContextCompat.getColor(this.itemView.getContext(), R.color.light_blue_gray)));
            this.giftButton.setEnabled(false);
        }
        // The shared clickListener gets only the view, so these tags are how it learns which pack
        // was tapped.
        this.button.setTag(s);
        this.errorView.setTag(s);
    }

    public StickerItemHolder(@NonNull ViewGroup parent, View.OnClickListener clickListener, StoreGetCatalog.CatalogSection catalog) {
        super(R.layout.store_item, parent);
        this.clickListener = clickListener;
        // Built once per holder and installed as the progress bar's drawable further down.
        CircularProgressDrawable d = new CircularProgressDrawable(false);
        d.setColors(0, ContextCompat.getColor(this.itemView.getContext(), R.color.blue));
        d.setStrokeWidth(2.0f);
        d.disableSizeLimit(false);
        d.hideBackground(false);
        this.button = (TextView) findView(R.id.sticker_button);
        this.okView = findView(R.id.sticker_ok);
        this.progress = (ProgressBar) findView(R.id.sticker_progress);
        this.errorView = findView(R.id.sticker_error);
        this.photo = (VKImageView) findView(R.id.photo);
        this.title = (TextView) findView(R.id.title);
        this.subtitle = (TextView) findView(R.id.subtitle);
        this.giftButton = (ImageView) findView(R.id.sticker_gift);
        this.giftWrapper = (FrameLayout) findView(R.id.sticker_gift_wrapper);
        this.buttonWrapper = (FrameLayout) findView(R.id.sticker_btn_wrap);
        this.catalog = catalog;
        this.progress.setProgressDrawable(d);
        this.button.setOnClickListener(clickListener);
        // The wrapper may be missing from the layout, hence the null check.
        if (this.buttonWrapper != null) {
            this.buttonWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The tap is forwarded as a click on the button itself, so
                    // the listener finds the button's tag.
                    if (StickerItemHolder.this.button.getVisibility() == View.VISIBLE) {
                        StickerItemHolder.this.clickListener.onClick(StickerItemHolder.this.button);
                    }
                }
            });
        }
        this.errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // If the item has an error, a tap on the error view shows its message. Otherwise
                // the tap goes to the outer listener with the error view, whose tag is the item.
                if (((StickerStockItem) StickerItemHolder.this.getItem()).hasError()) {
                    ToastUtils.showToast(((StickerStockItem) StickerItemHolder.this.getItem()).getErrorMessage());
                } else {
                    StickerItemHolder.this.clickListener.onClick(v);
                }
            }
        });
        // The row, the gift button and the gift wrapper all share this holder's onClick, which
        // tells them apart by view identity.
        this.itemView.setOnClickListener(this);
        this.giftButton.setOnClickListener(this);
        if (this.giftWrapper != null) {
            this.giftWrapper.setOnClickListener(this);
        }
    }

    /**
     * Maps an item to one of four states. Added: the button is hidden but keeps its space, and
     * okView shows "added". Error: the button is removed and the error view is shown. In-app
     * payment without billing, or an unavailable item: "unavailable", disabled, background at
     * alpha 128. Otherwise: the price or the free label, enabled, alpha 255.
     */
    public static void applyState(StickerStockItem v, TextView button, View okView, ProgressBar progress, View errorView) {
        if (v.isAdded()) {
            button.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.GONE);
            okView.setVisibility(View.VISIBLE);
            if (okView instanceof TextView) {
                ((TextView) okView).setText(R.string.sticker_added);
            }
            errorView.setVisibility(View.GONE);
            return;
        }
        // Every view is first reset to a base state so the previous binding does not leak, and the
        // branches below then override it.
        okView.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        if (v.hasError()) {
            button.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        } else if ((v.getPaymentType() == PaymentType.Inapp && !PurchasesManager.isBillingAvailable()) || !v.isAvailable()) {
            button.setText(R.string.unavailable);
            button.setEnabled(false);
            if (button.getBackground() != null) {
                button.getBackground().setAlpha(128);
            }
        } else {
            button.setText(v.isFree() ? button.getContext().getString(R.string.price_free) : v.getPrice());
            button.setEnabled(true);
            // Alpha must be restored to 255 here, or a recycled row that was once unavailable
            // would keep its dimmed background.
            if (button.getBackground() != null) {
                button.getBackground().setAlpha(255);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        if ((v == this.giftButton || v == this.giftWrapper) && this.catalog.canGift((StickerStockItem) getItem())) {
            // Wraps the gift request in a loading dialog. On success, it opens the gift screen
            // with the catalog's giftInfo and the result's gift and catalogInfo, with "store" as
            // the source.
            ProgressKtKt.withProgressDialog(new GiftSendRequest(this.itemView.getContext(), ((StickerStockItem) getItem()).getId()).toUiObservable(), this.itemView.getContext(), 300L, R.string.loading, true, false).subscribe(new Consumer<GiftSendRequest.GiftSendResult>() {
                @Override
                public void accept(GiftSendRequest.GiftSendResult sendResult) throws Exception {
                    GiftSendFragment.show(StickerItemHolder.this.itemView.getContext(), StickerItemHolder.this.catalog.giftInfo, sendResult.gift, sendResult.catalogInfo, "store");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    String message = throwable.getMessage();
                    // Errors without a message show nothing.
                    if (message != null) {
                        ToastUtils.showToast(message);
                    }
                }
            });
        } else if (v == this.itemView) {
            ((StickerStockItem) getItem()).setReferrer("store");
            // The referrer is set first, so both paths carry "store". Packs with full info open
            // directly, and the rest are loaded by id with that referrer.
            if (((StickerStockItem) getItem()).hasFullInfo()) {
                StickersDetailsFragment.show((StickerStockItem) getItem(), this.itemView.getContext());
                return;
            }
            StickersDetailsFragment.showById(((StickerStockItem) getItem()).id, ((StickerStockItem) getItem()).getReferrer(), this.itemView.getContext());
        }
    }
}
