package com.vk.stickers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.util.AppContextHolder;
import com.vk.dto.stickers.StickerItem;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.stickers.storage.StickerStorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.store.StockItemsRequest;
import sova.api.store.StoreHasNewItemsMethod;

/**
 * The user's sticker packs: loaded from the store, looked up by sticker id, plus the store's
 * new-items count, the animation setting and the favorite/recent storages.
 */
public final class StickerCache {

    private static final String PREFS = "stickers";
    private static final String KEY_ANIMATIONS = "animations_enabled";

    private static StickerCache instance;

    private final List<StickerStockItem> packs = new CopyOnWriteArrayList<>();
    private StickerStorageManager storages = new StickerStorageManager();
    @Nullable private ApiRequest2 loading;
    private int newCount;
    private boolean playing;

    private StickerCache() {
        storages.initialize();
    }

    @NonNull
    public static synchronized StickerCache getInstance() {
        if (instance == null) {
            instance = new StickerCache();
        }
        return instance;
    }

    @NonNull
    public static StickerCache get() {
        return getInstance();
    }

    private static SharedPreferences prefs() {
        return AppContextHolder.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAnimationDisabled() {
        return !prefs().getBoolean(KEY_ANIMATIONS, true);
    }

    public boolean isAnimationEnabled() {
        return !isAnimationDisabled();
    }

    public boolean areAnimationsEnabled() {
        return isAnimationEnabled();
    }

    public boolean isEnabled() {
        return isAnimationEnabled();
    }

    /** The pack that holds the sticker, or null when no loaded pack does. */
    @Nullable
    public StickerStockItem findPack(int stickerId) {
        for (StickerStockItem pack : packs) {
            for (StickerItem s : pack.stickers) {
                if (s.getStickerId() == stickerId) return pack;
            }
        }
        return null;
    }

    @Nullable
    public StickerStockItem getStickerItem(int stickerId) {
        return findPack(stickerId);
    }

    /** Whether the user may send stickers of this pack: bought and switched on. */
    public boolean isAvailable(@Nullable StickerStockItem pack) {
        return pack != null && pack.purchased && pack.active;
    }

    public boolean isAvailable(int stickerId) {
        return isAvailable(findPack(stickerId));
    }

    /** Whether the pack is known here with its stickers. */
    public boolean isDownloaded(@Nullable StickerStockItem pack) {
        return pack != null && packs.contains(pack) && !pack.stickers.isEmpty();
    }

    /** Whether the sticker is among the favorites. */
    public boolean getStickerInfo(int stickerId) {
        for (StickerItem s : storages.getFavorites().getStickers()) {
            if (s.getStickerId() == stickerId) return true;
        }
        return false;
    }

    /** The recently used and the favorite stickers. */
    @NonNull
    public StickerStorageManager getStorages() {
        return storages;
    }

    /** Sign-out: the user's recent and favorite stickers go (StickerStorageManager.clearAll), and new storages take the next user's. */
    public void clearStorages() {
        storages.clearAll();
        storages = new StickerStorageManager();
        storages.initialize();
    }

    /** The loaded packs, in their order. */
    @NonNull
    public List<StickerStockItem> getPacks() {
        return new ArrayList<>(packs);
    }

    /** Adds the pack, or puts it in place of the loaded pack with the same id. */
    public void put(@NonNull StickerStockItem pack) {
        int i = packs.indexOf(pack);
        if (i >= 0) {
            packs.set(i, pack);
        } else {
            packs.add(pack);
        }
    }

    public void addStockItem(@NonNull StickerStockItem pack) {
        put(pack);
    }

    /** Loads the packs when none are loaded yet. */
    public void preload() {
        if (packs.isEmpty()) {
            reload();
        }
    }

    public void prefetch() {
        preload();
    }

    public void prefetch(int stickerId) {
        if (findPack(stickerId) == null) {
            reload();
        }
    }

    /** Reloads the packs and the stale recent stickers, and the favorites when the store's hash of them changed. */
    public void refresh() {
        reload();
        storages.refreshRecentIfStale();
        new StoreHasNewItemsMethod().setCallback(new ResultListener<Object>() {
            @Override
            public void onResult(Object result) {
                storages.saveHash(((StoreHasNewItemsMethod.StoreNewItemsResponse) result).favoriteStickersVersionHash);
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
            }
        }).exec();
    }

    public void update() {
        reload();
    }

    /** Asks the store for the user's packs and replaces the loaded ones. One load at a time. */
    public synchronized void reload() {
        if (loading != null) return;
        loading = new StockItemsRequest("purchased", null, false, "keyboard")
                .setCallback(new ResultListener<Object>() {
                    @Override
                    public void onResult(Object result) {
                        loading = null;
                        StockItemsRequest.StockItemsResponse r = (StockItemsRequest.StockItemsResponse) result;
                        packs.clear();
                        packs.addAll(r.items);
                        // The store and pack screens show each of the user's packs as added, then
                        // the store reloads.
                        Context context = AppContextHolder.appContext;
                        for (StickerStockItem pack : r.items) {
                            pack.added = pack.isPurchased();
                            context.sendBroadcast(new Intent("sova.x.STICKERS_UPDATED").putExtra("item", pack),
                                    "sova.x.permission.ACCESS_DATA");
                        }
                        context.sendBroadcast(new Intent("sova.x.STICKERS_RELOADED"), "sova.x.permission.ACCESS_DATA");
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        loading = null;
                    }
                })
                .exec();
    }

    public void clear() {
        packs.clear();
        newCount = 0;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int count) {
        newCount = count;
    }

    /** The store was opened: its new items count as seen. */
    public void markSeen() {
        newCount = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopPlayback() {
        playing = false;
    }
}
