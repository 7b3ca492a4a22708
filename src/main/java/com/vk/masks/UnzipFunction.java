/*
 * Unpacks a completed download into the target folder, deletes the downloaded archive and emits a
 * file result for the folder; progress results pass through unchanged.
 */
package com.vk.masks;

import com.vk.core.network.RxFileDownloader;

import io.reactivex.functions.Function;

import java.io.File;

final class UnzipFunction implements Function<RxFileDownloader.Result, RxFileDownloader.Result> {

    final File file;
    UnzipFunction(File fileToUnzip) {
        this.file = fileToUnzip;
    }

    @Override
    public final RxFileDownloader.Result apply(RxFileDownloader.Result downloadResult) throws Exception {
        if (downloadResult.isComplete()) {
            com.vk.core.files.FileUtils.unzip(file, downloadResult.file);
            com.vk.core.files.FileUtils.deleteFile(downloadResult.file);
            // The emitted result names the target folder rather than the deleted archive, so
            // subscribers receive the unpacked location.
            return RxFileDownloader.Result.ofFile(file);
        }
        return downloadResult;
    }
}
