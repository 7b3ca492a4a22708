/*
 * Reports transfer progress as total and transferred byte counts; EMPTY is a listener that ignores
 * every report.
 */
package com.vk.im.api;

public interface ProgressListener {
    void onProgress(int totalBytes, int transferredBytes);

    ProgressListener EMPTY = new ProgressListener() {
        @Override
        public void onProgress(int totalBytes, int transferredBytes) {
            //nothing
        }
    };
}
