/*
 * When a mask download fails, removes the mask from the manager's cache and deletes its folder, so
 * the next attempt does not treat partial files as cached.
 */
package com.vk.masks;

import io.reactivex.functions.Consumer;

import java.io.File;

final class DeleteFileConsumer implements Consumer<Object> {

    final MaskDownloadFunction function;

    final File file;
    DeleteFileConsumer(MaskDownloadFunction function, File maskDir) {
        this.function = function;
        this.file = maskDir;
    }

    @Override
    public final void accept(Object o) throws Exception {
        function.manager.cache.removeMask(function.mask);
        com.vk.core.files.FileUtils.deleteDir(file);
    }
}
