/*
 * Keeps the last data source passed to setDataSource so that close can release it. Replacing one
 * does not close the previous one, and close does nothing before one is set.
 */
package com.vk.imageloader;

public final class ImageDataSourceHolder {
    private com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource;

    public final void setDataSource(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
        this.dataSource = dataSource;
    }

    public final void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
