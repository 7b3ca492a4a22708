/*
 * Keeps an ordered list of downloaded masks, plus a map from each mask id to an integer value, and
 * persists both together under the cache key "masks_list_v2". The constructor fills the list and
 * map from that cache. The add, update, move and remove methods change them, then save rewrites
 * the whole cached list in the current order. Removing a mask deletes its files in the background
 * on a shared executor. Static methods read and write the engine model version and file count in
 * the "masks" preferences.
 */
package com.vk.masks;

import com.vk.common.cache.CacheManager;
import com.vk.core.thread.ThreadPools;
import com.vk.core.files.FileUtils;
import com.vk.core.preference.Preference;
import com.vk.dto.masks.CachedMask;
import com.vk.dto.masks.Mask;
import com.vk.media.camera.MaskStorage;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import sova.x.data.VKList;

public final class MaskCache {
    /**
     * Shared by all instances and used only to delete mask directories off the calling thread.
     */
    private static final ExecutorService executor = ThreadPools.asyncTaskExecutor;

    private final List<Mask> masks = new ArrayList<>();
    /**
     * Stores the revision read from the cache, or the size passed to addMask, per mask id.
     * getPosition returns this value, not a list index.
     */
    private final HashMap<String, Integer> maskIndices = new HashMap<>();

    public MaskCache() {
        // Appends loaded masks in cached order; if loading fails, the cache simply stays empty.
        CacheManager.<CachedMask>load("masks_list_v2").subscribe(new Consumer<List<CachedMask>>() {
            @Override
            public void accept(List<CachedMask> masks) throws Exception {
                for (CachedMask mask : masks) {
                    MaskCache.this.masks.add(mask.getMask());
                    MaskCache.this.maskIndices.put(mask.getMask().getId(), mask.getRevision());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // load errors are ignored
            }
        });
    }

    public boolean hasMasks() {
        return masks.size() > 0;
    }

    public boolean containsMask(Mask mask) {
        return maskIndices.containsKey(mask.getId());
    }

    /**
     * Returns the value stored for the mask's id, or -1 when the id has none.
     */
    public int getPosition(Mask mask) {
        Integer i = maskIndices.get(mask.getId());
        return i != null ? i : -1;
    }

    /**
     * Copies the masks into a new VKList whose total equals the number copied.
     */
    public VKList<Mask> getMasks() {
        VKList<Mask> vkList = new VKList<>();
        vkList.addAll(masks);
        vkList.setTotal(vkList.size());
        return vkList;
    }

    /**
     * Finds the first mask matching by sameAs, replaces it in place and drops its stored id value;
     * does nothing and skips saving when no mask matches.
     */
    public synchronized void updateMask(Mask mask) {
        int position = -1;

        for (int i = 0; i < masks.size(); i++) {
            if (masks.get(i).sameAs(mask)) {
                position = i;
                break;
            }
        }

        if (position >= 0) {
            maskIndices.remove(mask.getId());
            masks.set(position, mask);

            save();
        }
    }

    /**
     * If a matching mask exists, only its stored value is updated and its list slot is left
     * unchanged. Otherwise the mask is inserted at the front, marked downloaded, and the list is
     * capped at five: adding a sixth mask evicts the one at index 5.
     */
    public synchronized void addMask(Mask mask, int size) {
        int position = -1;

        for (int i = 0; i < masks.size(); i++) {
            if (masks.get(i).sameAs(mask)) {
                position = i;
                break;
            }
        }

        boolean succeeded;
        if (position >= 0) {
            succeeded = true;
        } else {
            succeeded = false;
        }

        if (succeeded) {
            maskIndices.put(mask.getId(), size);
        } else {
            masks.add(0, mask.withDownloaded(true));
            maskIndices.put(mask.getId(), size);

            if (masks.size() > 5) {
                evict(masks.get(masks.size() - 1));
            }
        }

        save();
    }

    /**
     * Swaps the match with the front mask rather than shifting the others, so moving C in [A, B,
     * C] gives [C, B, A]. Saves even when no mask matches.
     */
    public void moveToTop(Mask mask) {
        if (masks.size() < 2) {
            return;
        }

        int from = -1;
        for (int i = 0; i < masks.size(); i++) {
            if (masks.get(i).sameAs(mask)) {
                from = i;
                break;
            }
        }

        if (from > 0) {
            Collections.swap(masks, 0, from);
        }

        save();
    }

    public synchronized void removeMask(Mask mask) {
        evict(mask);

        save();
    }

    /**
     * Empties memory and also deletes the cached list, the engine data file and the whole masks
     * directory.
     */
    public void clear() {
        masks.clear();
        maskIndices.clear();

        CacheManager.remove("masks_list_v2");
        FileUtils.delete(MaskStorage.getEngineDataFile());
        FileUtils.delete(MaskStorage.getMasksDir());
    }

    /**
     * The preference is stored as a long and narrowed to int here.
     */
    public static int getEngineModelVersion() {
        return (int) Preference.getLong("masks", "engine_model_version");
    }

    public static void setEngineModelVersion(int version) {
        Preference.putLong("masks", "engine_model_version", version);
    }

    public static int getEngineModelFilesCount() {
        return (int) Preference.getLong("masks", "engine_model_files_count");
    }

    public static void setEngineModelFilesCount(int size) {
        Preference.putLong("masks", "engine_model_files_count", size);
    }

    /**
     * List removal uses equals, while the map entry is removed by id. The directory is deleted on
     * the executor, so the files may still exist after this method returns.
     */
    private void evict(final Mask mask) {
        masks.remove(mask);
        maskIndices.remove(mask.getId());

        // delete mask asynchronously
        executor.submit(new Runnable() {
            @Override
            public void run() {
                FileUtils.delete(MaskStorage.getMaskDir(mask.getId()));
            }
        });
    }

    /**
     * Pairs each mask with its stored id value in current list order, and overwrites the same key
     * that the constructor loads and clear removes.
     */
    private void save() {
        List<CachedMask> cachedMasks = new ArrayList<>();
        for (Mask mask : masks) {
            cachedMasks.add(new CachedMask(mask, maskIndices.get(mask.getId())));
        }
        CacheManager.save("masks_list_v2", cachedMasks);
    }
}
