/*
 * Binds a game request row in a list and opens the requested HTML game when the row is tapped or
 * the request is accepted. The game receives a Bundle with the request's key and name, flagged as
 * a request. A tap also marks the request read through HtmlGameLauncher; the accept path only
 * opens it. openRequest is static and needs only the request, an Activity and a referrer.
 */
package sova.x.ui.games;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.vk.dto.games.GameRequest;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.data.HtmlGameLauncher;
import sova.x.ui.drawables.RequestBgDrawable;

public final class GameRequestHolder2 extends GameRequestHolder implements UsableRecyclerView.Clickable {

    public GameRequestHolder2(@NonNull Context context, @NonNull String ref, RequestBgDrawable bg,
                              int fromId) {
        super(context, ref, bg, R.layout.apps_req_item);
    }

    @Override
    public final void onClick() {
        // The item view's context is cast to Activity, so this holder must be inflated with an
        // Activity context or the cast throws.
        openRequest((GameRequest) getItem(), (Activity) itemView.getContext(), ref);
        HtmlGameLauncher.markRead(itemView.getContext(), (GameRequest) getItem());
    }

    @Override
    protected final void handleAccept() {
        openRequest((GameRequest) getItem(), (Activity) itemView.getContext(), ref);
    }

    /**
     * Uses the full app object when it is present; otherwise launches by appId together with the
     * sender's fromId. Both paths pass "request" as the source label.
     */
    public static void openRequest(GameRequest request, Activity activity, String referrer) {
        Bundle args = new Bundle();
        args.putString("key", request.key);
        args.putString("name", request.name);
        args.putBoolean("request", true);
        if (request.app != null) {
            HtmlGameLauncher.launch(request.app, args, activity, referrer, "request");
        } else {
            HtmlGameLauncher.launch(request.appId, args, activity, request.fromId, referrer, "request");
        }
    }
}
