/*
 * Records a finished mask download in the manager's cache, together with the number of files found
 * in the mask's folder.
 */
package com.vk.masks;

import com.vk.core.network.RxFileDownloader;
import com.vk.media.camera.MaskStorage;

import io.reactivex.functions.Consumer;

final class CacheMaskConsumer implements Consumer<RxFileDownloader.Result> {

    final MaskDownloadFunction function;

    final String path;
    CacheMaskConsumer(MaskDownloadFunction function, String pathToCache) {
        this.function = function;
        this.path = pathToCache;
    }

    @Override
    public final void accept(RxFileDownloader.Result downloadResult) throws Exception {
        // Progress results pass through unchanged. In MaskDownloadFunction this runs after
        // UnzipFunction, so the file count is taken from the unpacked folder.
        if (downloadResult.isComplete()) {
            function.manager.cache.addMask(function.mask, MaskStorage.countMaskFiles(path));
        }
    }
}
