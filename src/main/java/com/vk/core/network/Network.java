package com.vk.core.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.vk.core.network.fixes.CancelByTimeoutInterceptor;
import com.vk.core.network.fixes.TlsWorkaroundInterceptor;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The app's HTTP clients, one per {@link ClientType}, built from a common builder: timeouts, the app's
 * user agent and the interceptors in {@code fixes}.
 */
public final class Network {

    public enum ClientType {
        CLIENT_DEFAULT, CLIENT_API, CLIENT_IM, CLIENT_IMAGE_LOADER, CLIENT_EMOJI
    }

    public static final long defaultTimeoutMs = 30000;

    private static final Network instance = new Network();

    private final Map<ClientType, OkHttpClient.Builder> builders = new EnumMap<>(ClientType.class);
    private final Map<ClientType, OkHttpClient> clients = new EnumMap<>(ClientType.class);
    private final Config config = new Config();
    private boolean logging;

    /** What the app tells the server about itself. */
    public static final class Config {
        private String userAgent = "Android " + Build.VERSION.RELEASE;
        private boolean restricted;

        public String getUserAgent() {
            return userAgent;
        }

        public boolean isRestricted() {
            return restricted;
        }
    }

    public static Network getInstance() {
        return instance;
    }

    public static OkHttpClient getClient() {
        return instance.getClient(ClientType.CLIENT_DEFAULT);
    }

    /**
     * @param release a release build; a debug build logs the HTTP traffic when logging is set
     * @param logging log the HTTP traffic of a debug build
     */
    public synchronized void init(Context context, boolean release, boolean logging) {
        this.logging = logging && !release;
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = "/" + info.versionName;
        } catch (Exception ignored) {
            // no version in the user agent
        }
        config.userAgent = context.getPackageName() + version + " (Android " + Build.VERSION.RELEASE
                + "; SDK " + Build.VERSION.SDK_INT + "; " + Build.MODEL + ")";
        builders.clear();
        clients.clear();
    }

    public Config getConfig() {
        return config;
    }

    /** A new builder with the common settings. */
    public OkHttpClient.Builder createBuilder(ClientType type) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(defaultTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(defaultTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(defaultTimeoutMs, TimeUnit.MILLISECONDS)
                .addInterceptor(new UserAgentInterceptor(config.getUserAgent()))
                .addInterceptor(TlsWorkaroundInterceptor.INSTANCE)
                .addInterceptor(CancelByTimeoutInterceptor.INSTANCE)
                .eventListener(CancelByTimeoutInterceptor.INSTANCE);
        if (logging) {
            HttpLoggingInterceptor log = new HttpLoggingInterceptor();
            log.setLevel(HttpLoggingInterceptor.Level.BASIC);
            builder.addInterceptor(log);
        }
        return builder;
    }

    public synchronized OkHttpClient.Builder getClientBuilder(ClientType type) {
        OkHttpClient.Builder builder = builders.get(type);
        if (builder == null) {
            builder = createBuilder(type);
            builders.put(type, builder);
        }
        return builder;
    }

    public synchronized void setClientBuilder(ClientType type, OkHttpClient.Builder builder) {
        builders.put(type, builder);
        clients.remove(type);
    }

    public synchronized void setClient(ClientType type, OkHttpClient.Builder builder) {
        setClientBuilder(type, builder);
    }

    public synchronized OkHttpClient getClient(ClientType type) {
        OkHttpClient client = clients.get(type);
        if (client == null) {
            client = getClientBuilder(type).build();
            clients.put(type, client);
        }
        return client;
    }

    /** Opens a connection to the host ahead of the first real request. */
    public void warmUp(String url) {
        getClient().newCall(new Request.Builder().url(url).head().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /** The host of the proxy requests go through, or null without one. */
    public String proxy() {
        return null;
    }
}
