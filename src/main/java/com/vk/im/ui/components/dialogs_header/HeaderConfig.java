/*
 * Holds the Context and ImEngine that HeaderComponent reads in its constructor. It can only be
 * created through Builder, whose build call rejects a missing value of either.
 */
package com.vk.im.ui.components.dialogs_header;

import android.content.Context;

import com.vk.im.engine.ImEngine;

/**
 * Параметры настройки компонента шапки
 */
public final class HeaderConfig {

    private volatile Context context;
    private volatile ImEngine engine;

    private HeaderConfig() {
    }

    public final Context getContext() {
        return context;
    }

    public final ImEngine getEngine() {
        return engine;
    }

    public static final class Builder {

        private final HeaderConfig config = new HeaderConfig();

        public Builder() {
            config.context = null;
            config.engine = null;
        }

        public final Builder setContext(Context context) {
            // Stores the application context so the config holds no Activity; a null argument
            // throws NullPointerException here.
            final Context appContext = context.getApplicationContext();
            config.context = appContext;
            return this;
        }

        public final Builder setEngine(ImEngine engine) {
            config.engine = engine;
            return this;
        }

        public final HeaderConfig build() {
            if (config.context == null) {
                throw new IllegalArgumentException("context is null");
            }
            if (config.engine == null) {
                throw new IllegalArgumentException("imEngine is null");
            }
            // build returns the same instance each time, so setter calls made after build change
            // configs already handed out.
            return config;
        }
    }
}
