package com.vk.imageloader;

public final class ImageDataSourceHolder {
    private com.facebook.datasource.b<com.facebook.common.references.a_2<com.facebook.imagepipeline.g.b>> dataSource;

    public final void setDataSource(com.facebook.datasource.b<com.facebook.common.references.a_2<com.facebook.imagepipeline.g.b>> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Does nothing when no data source was ever set.
     */
    public final void close() {
        if (dataSource != null) {
            dataSource.g();
        }
    }
}
