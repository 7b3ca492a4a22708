package sova.x.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import sova.x.AuthActivity;

/**
 * Actions that need a signed-in user (like, share from a feed): checkAuth says whether there is one and,
 * when there is not, opens the sign-in screen.
 */
public final class AuthUtils {

    private AuthUtils() {
    }

    public static boolean checkAuth(Context context) {
        if (AuthSession.current().isAuthorized()) {
            return true;
        }
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return false;
    }

    /** Whether the signed-in user may send money to the owner (a user, or a community by its negative id). */
    public static boolean canSendMoneyTo(int ownerId) {
        return AuthSession.current().isMoneyTransfersEnabled() && !AuthSession.isMe(ownerId);
    }
}
