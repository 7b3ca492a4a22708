/*
 * Lazily created singleton cache-key factory. For document URLs on one fixed host that carry a
 * query, it drops the query so those variants share a cache entry. All other URIs pass through
 * unchanged.
 */
package com.vk.imageloader;

import android.net.Uri;

public final class DocUrlNormalizer extends com.facebook.imagepipeline.cache.DefaultCacheKeyFactory {
    private static DocUrlNormalizer instance;

    protected DocUrlNormalizer() {
    }

    public synchronized static DocUrlNormalizer getInstance() {
        if (instance == null) {
            instance = new DocUrlNormalizer();
        }
        return instance;
    }

    @Override
    protected Uri getCacheKeySourceUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String url = uri.toString();
        boolean doc = (url.startsWith("https://host.example/doc") || url.startsWith("http://host.example/doc")) && url.contains("?");
        // Keeps only the part before the first '?'.
        return doc ? Uri.parse(url.substring(0, url.indexOf("?"))) : uri;
    }
}
