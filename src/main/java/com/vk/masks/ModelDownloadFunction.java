/*
 * Given the server's model response, either reuses the unpacked engine data or downloads and
 * unpacks the model archive and then saves its version. The data is reused only when the engine
 * folder has files, engine data is present, the file count matches the cached count and the cached
 * version equals the server's.
 */
package com.vk.masks;

import com.vk.core.network.RxFileDownloader;
import com.vk.media.camera.MaskStorage;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;

import sova.x.api.masks.MasksGetModel;

final class ModelDownloadFunction implements Function<MasksGetModel.MasksGetModelResponse, ObservableSource<RxFileDownloader.Result>> {

    final MaskManager manager;

    ModelDownloadFunction(MaskManager manager) {
        this.manager = manager;
    }

    @Override
    public final ObservableSource<RxFileDownloader.Result> apply(MasksGetModel.MasksGetModelResponse response) throws Exception {
        final int dataVersion = manager.cache.getEngineModelVersion();
        final File engineDataFile = MaskStorage.getEngineDataFile();

        final int version = response.version;
        final String modelUrl = response.url;

        int pathPosition = MaskStorage.countEngineFiles();
        boolean cached = pathPosition > 0 && MaskStorage.hasEngineData()
                && pathPosition == manager.cache.getEngineModelFilesCount();

        // E.g. a cached version of 3 against a server version of 4 clears the folder and downloads
        // again, even when the file counts match.
        if (cached && dataVersion == version) {
            return Observable.just(RxFileDownloader.Result.ofFile(engineDataFile));
        } else {
            com.vk.core.files.FileUtils.clearDir(engineDataFile);
        }

        // The archive is deleted by UnzipFunction once unpacked, and the version and file count
        // are saved only for a complete result.
        File archive = com.vk.core.files.FileUtils.getCacheFile("masks_model.zip");
        return RxFileDownloader.download(modelUrl, archive)
                .map(new UnzipFunction(engineDataFile))
                .doOnNext(new SaveModelVersionConsumer(this, version));
    }
}
