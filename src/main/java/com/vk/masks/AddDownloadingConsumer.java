/*
 * Adds the mask to its manager's downloading set when the download stream is subscribed, so
 * needsDownload reports it as already in progress.
 */
package com.vk.masks;

import io.reactivex.functions.Consumer;

final class AddDownloadingConsumer implements Consumer<Object> {

    final MaskDownloadFunction function;

    AddDownloadingConsumer(MaskDownloadFunction function) {
        this.function = function;
    }

    @Override
    public final void accept(Object o) throws Exception {
        function.manager.downloadingMasks.add(function.mask);
    }
}
