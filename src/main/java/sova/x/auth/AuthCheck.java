package sova.x.auth;

import android.content.Context;

/**
 * Whether an action that needs a signed-in user may go on: true while a session with a user and a
 * token exists.
 */
public final class AuthCheck {

    private AuthCheck() {
    }

    public static boolean check(Context context) {
        return AuthSession.getCurrent().isAuthorized();
    }
}
