/*
 * Holds one AuthSettings for the whole process. It is loaded from storage on the first read, and
 * every getter returns that same object. setSettings swaps in new settings and saves them, so
 * later reads see the new session.
 */
package sova.x.auth;

import com.vk.auth.AuthSettings;

/**
 * Process-wide access to the signed-in session (com.vk.auth.AuthSettings), read once from storage.
 */
public final class AuthSession {

    private static AuthSettings current;

    private AuthSession() {
    }

    public static synchronized AuthSettings getCurrent() {
        // Storage is read only while nothing is held, so the first caller pays for the load and
        // later callers share its result.
        if (current == null) current = AuthSettings.load();
        return current;
    }

    public static AuthSettings getSettings() {
        return getCurrent();
    }

    public static AuthSettings current() {
        return getCurrent();
    }

    public static AuthSettings get() {
        return getCurrent();
    }

    public static AuthSettings getInstance() {
        return getCurrent();
    }

    public static AuthSettings edit() {
        return getCurrent();
    }

    /** Makes the settings the current session and stores them. */
    public static synchronized void setSettings(AuthSettings settings) {
        current = settings;
        settings.save();
    }

    public static boolean isCurrentUser(int userId) {
        // A zero id never counts as the current user, even when the held settings report user id
        // 0.
        return userId != 0 && getCurrent().getUserId() == userId;
    }

    public static boolean isMe(int userId) {
        return isCurrentUser(userId);
    }
}
