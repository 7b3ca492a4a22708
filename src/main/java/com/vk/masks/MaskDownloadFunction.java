/*
 * Turns one mask into a stream of download results. A cached folder whose file count matches is
 * returned at once. Otherwise the folder is wiped and the zip is downloaded, unpacked and
 * recorded. Hooks along the chain keep the manager's downloading set and cache in step with the
 * transfer.
 */
package com.vk.masks;

import com.vk.core.network.RxFileDownloader;
import com.vk.dto.masks.Mask;
import com.vk.media.camera.MaskStorage;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.io.File;

final class MaskDownloadFunction implements Function<Mask, Observable<RxFileDownloader.Result>> {

    final MaskManager manager;

    final Mask mask;

    MaskDownloadFunction(MaskManager manager, Mask mask) {
        this.manager = manager;
        this.mask = mask;
    }

    @Override
    public final Observable<RxFileDownloader.Result> apply(Mask mask) throws Exception {
        final String folder = mask.getFullId();

        boolean cached = manager.cache.containsMask(mask);
        int filesInside = MaskStorage.countMaskFiles(folder);
        // A folder with no files never passes. Otherwise the count on disk must equal
        // cache.getPosition for the mask, e.g. 12 files against a stored 12.
        boolean countsAreSame = filesInside > 0 && filesInside == manager.cache.getPosition(mask);
        final File maskDir = MaskStorage.getMaskDir(folder);

        if (cached && countsAreSame) {
            return Observable.just(RxFileDownloader.Result.ofFile(maskDir));
        } else {
            // A stale or incomplete folder is removed before downloading, so the unpacked archive
            // does not mix with old files.
            com.vk.core.files.FileUtils.deleteDir(maskDir);
        }

        File archive = com.vk.core.files.FileUtils.getCacheFile(folder + ".zip");

        // The final doOnError sits after the unzip step, so it also sees unzip failures and drops
        // the cache entry and folder. CacheMaskConsumer runs only after the archive has been
        // unpacked.
        return RxFileDownloader.download(mask.getUrl(), archive)
                .doOnSubscribe(new AddDownloadingConsumer(this))
                .doOnError(new RemoveDownloadingConsumer(this))
                .doOnComplete(new RemoveDownloadingAction(this))
                .map(MaskManager.completeProgress)
                .map(new UnzipFunction(maskDir))
                .doOnNext(new CacheMaskConsumer(this, folder))
                .doOnError(new DeleteFileConsumer(this, maskDir));
    }
}
