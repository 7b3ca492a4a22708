/*
 * Removes the mask from its manager's downloading set when the download stream fails, so
 * needsDownload no longer reports it as in flight.
 */
package com.vk.masks;

import io.reactivex.functions.Consumer;

final class RemoveDownloadingConsumer implements Consumer<Object> {

    final MaskDownloadFunction function;

    RemoveDownloadingConsumer(MaskDownloadFunction function) {
        this.function = function;
    }

    @Override
    public final void accept(Object o) throws Exception {
        function.manager.downloadingMasks.remove(function.mask);
    }
}
