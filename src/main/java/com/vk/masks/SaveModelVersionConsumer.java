/*
 * After the model archive has been downloaded and unpacked, stores its version and the current
 * engine file count in the mask cache.
 */
package com.vk.masks;

import com.vk.core.network.RxFileDownloader;
import com.vk.media.camera.MaskStorage;

import io.reactivex.functions.Consumer;

final class SaveModelVersionConsumer implements Consumer<RxFileDownloader.Result> {

    final ModelDownloadFunction function;

    final int version;
    SaveModelVersionConsumer(ModelDownloadFunction function, int version) {
        this.function = function;
        this.version = version;
    }

    @Override
    public final void accept(RxFileDownloader.Result downloadResult) throws Exception {
        // Progress results are ignored. These two stored values are what ModelDownloadFunction
        // compares on the next load to decide whether the unpacked data can be reused.
        if (downloadResult.isComplete()) {
            MaskCache cache = function.manager.cache;
            cache.setEngineModelVersion(version);
            cache.setEngineModelFilesCount(MaskStorage.countEngineFiles());
        }
    }
}
