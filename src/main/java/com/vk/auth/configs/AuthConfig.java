package com.vk.auth.configs;

/**
 * The account's authorisation settings that the server hands out; off until the server turns them on.
 */
public final class AuthConfig {

    private static final AuthConfig instance = new AuthConfig();

    private volatile boolean enabled;

    public static AuthConfig getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
