/*
 * Removes the mask from its manager's downloading set when the download stream completes, so
 * needsDownload again depends only on the cache.
 */
package com.vk.masks;

final class RemoveDownloadingAction implements io.reactivex.functions.Action {

    final MaskDownloadFunction function;

    RemoveDownloadingAction(MaskDownloadFunction function) {
        this.function = function;
    }


    @Override
    public final void run() throws Exception {
        function.manager.downloadingMasks.remove(function.mask);
    }
}
