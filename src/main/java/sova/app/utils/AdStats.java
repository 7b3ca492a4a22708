package sova.app.utils;

import android.content.Context;

import sova.api.ButtonAction;
import sova.x.data.PostInteract;

/**
 * Carries out the action of a post's button (an ad's or a snippet's): opens the action's link the
 * way its target says.
 */
public final class AdStats {

    private AdStats() {
    }

    public static void performAction(Context context, ButtonAction action, PostInteract interact) {
        LinkOpener.open(context, action.link.getUrl(), action.target, action.link.getAwayParams());
    }
}
