/*
 * Supplies one shared OkHttpClient and accepts configurators that each receive and return an
 * OkHttpClient.Builder.
 */
package com.vk.im.api;

import okhttp3.OkHttpClient;

public interface HttpClientProvider {
    public static interface ClientConfigurator {
        OkHttpClient.Builder configure(OkHttpClient.Builder builder);
    }

    void addConfigurator(ClientConfigurator configurator);

    OkHttpClient getHttpClient();
}
