package com.vk.stickers;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.dto.stickers.StickerItem;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.emoji.EmojiSelectListener;
import com.vk.stickers.bridge.StickersBridgeProvider;
import com.vk.stickers.callbacks.StickerCallbacks;
import com.vk.stickers.storage.StickerStorage;
import com.vk.stickers.storage.StickerStorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sova.x.R;

/**
 * The emoji and stickers keyboard of the message composer (shown in a KeyboardPopup): the emoji
 * page or the stickers of the user's packs, chosen in the bar at the bottom, which also holds
 * the sticker store and backspace. Taps go to the Listener; a pack's header and a sticker's pack
 * open the pack's screen. INTERPOLATOR is the keyboard's animation curve.
 */
public class AnimationConstants extends LinearLayout {

    public static final Interpolator INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /** What the composer does with the keyboard's taps. */
    public abstract static class Listener {
        public abstract void onEmojiClick(String emoji);

        public abstract void onBackspaceClick();

        public abstract void onStickerClick(int stickerId, @Nullable StickerItem stickerItem, String referrer);

        /** The messages the composer forwards (the stickers are sent with them). */
        public abstract List<Integer> getForwardIds();
    }

    private final FrameLayout pages;
    private final StickerKeyboardPage emojiPage = new StickerKeyboardPage();
    private final View emojiView;
    private final StickersKeyboardView stickersView;
    private final TextView stickersTab;
    private final TextView emojiTab;
    @Nullable private Listener listener;
    private boolean stickersEnabled = true;
    private boolean recentChanged;

    public AnimationConstants(Context context) {
        super(context);
        setOrientation(VERTICAL);
        pages = new FrameLayout(context);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        emojiPage.emojiListener = new EmojiSelectListener() {
            @Override
            public void onEmojiSelected(String emoji) {
                if (listener != null) listener.onEmojiClick(emoji);
            }
        };
        emojiView = emojiPage.createView(context);
        pages.addView(emojiView);

        stickersView = new StickersKeyboardView(context);
        stickersView.setKeyboardListener(new StickerCallbacks() {
            /** The long-tap preview's "Add to favorites", or "Remove from favorites" for a favorite: the keyboard opened again shows it so. */
            @Override
            public void onStickerClicked(StickerItem item) {
                StickerStorage favorites = StickerCache.getInstance().getStorages().getFavorites();
                if (StickerCache.getInstance().getStickerInfo(item.getStickerId())) {
                    favorites.removeSticker(item);
                } else {
                    favorites.addSticker(item);
                }
            }

            @Override
            public void onStockIdSelected(int stockId) {
                stickersView.scrollToSection(stockId);
            }

            // A pack's header and a sticker's "pack" open that pack's screen (the stickers navigator).
            @Override
            public void onPackSelected(StickerStockItem pack) {
                StickersBridgeProvider.INSTANCE.getBridge().getNavigator().openStickerPack(getContext(), pack);
            }

            /** A sticker was tapped (in its pack, or among the recent or favorite ones) or sent from the long-tap preview (pack unknown): it goes to the composer. */
            @Override
            public void onPackOpened(int stickerId, @Nullable StickerStockItem pack, String ref) {
                StickerItem item = null;
                for (StickerStockItem p : pack != null ? Collections.singletonList(pack) : StickerCache.getInstance().getPacks()) {
                    for (StickerItem s : p.stickers) {
                        if (s.getStickerId() == stickerId) item = s;
                    }
                }
                if (listener != null) listener.onStickerClick(stickerId, item, ref);
            }
        });
        pages.addView(stickersView);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        emojiTab = tab(context, R.string.keyboard_emoji);
        stickersTab = tab(context, R.string.keyboard_stickers);
        TextView backspace = tab(context, R.string.keyboard_backspace);
        TextView storeTab = tab(context, R.string.keyboard_sticker_store);
        bar.addView(emojiTab);
        bar.addView(stickersTab);
        bar.addView(storeTab);
        bar.addView(new View(context), new LayoutParams(0, 1, 1f));
        bar.addView(backspace);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, Screen.dp(48)));

        emojiTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmoji();
            }
        });
        stickersTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showStickers();
            }
        });
        storeTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StickersBridgeProvider.INSTANCE.getBridge().getNavigator().openStickerStore(getContext(), Collections.<Integer>emptyList());
            }
        });
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackspaceClick();
            }
        });
        showEmoji();
    }

    private static TextView tab(Context context, int textRes) {
        TextView tab = new TextView(context);
        tab.setText(textRes);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(Screen.dp(16), 0, Screen.dp(16), 0);
        tab.setTextColor(0xFF2E3033);
        tab.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return tab;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Stickers can't be sent here (e.g. the chat is read-only): only the emoji page is offered. */
    public void setStickersEnabled(boolean enabled) {
        stickersEnabled = enabled;
        stickersTab.setVisibility(enabled ? VISIBLE : GONE);
        if (!enabled) {
            showEmoji();
        }
    }

    /** Opens the stickers page at the pack with that id. */
    public void showPack(int packId) {
        if (!stickersEnabled) {
            return;
        }
        showStickers();
        stickersView.scrollToSection(packId);
    }

    /** An emoji went into the text: the emoji page's recent row is read again next time it is shown. */
    public void onEmojiInserted() {
        recentChanged = true;
    }

    /** The keyboard opens again: a shown stickers page takes the recently used stickers as they are now. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (stickersView.getVisibility() == VISIBLE) {
            showStickers();
        }
    }

    private void showEmoji() {
        if (recentChanged && emojiView.getVisibility() != VISIBLE) {
            emojiPage.createView(getContext());
            recentChanged = false;
        }
        emojiView.setVisibility(VISIBLE);
        stickersView.setVisibility(GONE);
        emojiTab.setSelected(true);
        stickersTab.setSelected(false);
    }

    private void showStickers() {
        List<StickerStockItem> active = new ArrayList<>();
        for (StickerStockItem pack : StickerCache.getInstance().getPacks()) {
            if (pack.isActive()) {
                active.add(pack);
            }
        }
        StickerStorageManager storages = StickerCache.getInstance().getStorages();
        stickersView.setStickers(active, storages.getRecent().getStickers(), storages.getFavorites().getStickers());
        stickersView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        emojiTab.setSelected(false);
        stickersTab.setSelected(true);
    }
}
