package sova.x.data;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.dto.games.GameRequest;
import com.vk.navigation.FragmentLauncher;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.api.apps.AppGetRequest;
import sova.x.fragments.HtmlGameFragment;
import sova.x.ui.drawables.RequestBgDrawable;

/**
 * Opens an HTML game (HtmlGameFragment) on its view url.
 */
public class HtmlGameLauncher {

    /**
     * args: extra arguments for the game screen (may be null); redirectUrl: the url that closes the
     * game with its result; referrer/source: where the launch came from.
     */
    public static void launch(Context context, Bundle args, String viewUrl, String redirectUrl, String title, int appId, int groupId, String referrer, String source) {
        Bundle b = args != null ? new Bundle(args) : new Bundle();
        b.putString("url", viewUrl);
        b.putString("redirect_url", redirectUrl);
        b.putString("title", title);
        b.putInt("app_id", appId);
        b.putInt("group_id", groupId);
        b.putString("ref", referrer);
        b.putString("source", source);
        new FragmentLauncher(HtmlGameFragment.class, b).startNow(context);
    }

    /** The local broadcast that takes a request out of the requests screen; extra "request". */
    public static final String ACTION_DELETE_REQUEST = "sova.x.games.DELETE_REQUEST";

    /** The requests the requests screen showed last. */
    private static ArrayList<GameRequest> cachedRequests = new ArrayList<>();

    /**
     * Opens the HTML game app on its view url (apps.getEmbeddedUrl), titled with the game's name; the game
     * goes to the screen as "app".
     */
    public static void launch(final ApiApplication app, final Bundle args, final Activity activity, final String referrer, final String source) {
        new ApiRequest2<String>("apps.getEmbeddedUrl") {
            @Override
            public Object parseResponse(JSONObject response) throws Exception {
                return response.getJSONObject("response").getString("view_url");
            }
        }.param("app_id", app.id).setCallback(new ApiCallback2<String>(activity) {
            @Override
            public void success(String url) {
                Bundle b = args != null ? new Bundle(args) : new Bundle();
                b.putParcelable("app", app);
                launch(activity, b, url, url, app.title, app.id, app.groupId, referrer, source);
            }
        }).wrapProgress(activity).exec();
    }

    /** Loads the game appId (with the request's sender fromId) first, then opens it as above. */
    public static void launch(int appId, final Bundle args, final Activity activity, int fromId, final String referrer, final String source) {
        new AppGetRequest(appId, fromId).setCallback(new ApiCallback2<AppGetRequest.AppGetResult>(activity) {
            @Override
            public void success(AppGetRequest.AppGetResult result) {
                launch(result.application, args, activity, referrer, source);
            }
        }).wrapProgress(activity).exec();
    }

    /** The request a DELETE_REQUEST broadcast carries. */
    public static GameRequest getRequest(Intent intent) {
        return intent.getParcelableExtra("request");
    }

    /** Takes the request out of the requests list on screen (a DELETE_REQUEST broadcast). */
    public static void hideRequest(Context context, GameRequest request) {
        cachedRequests.remove(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DELETE_REQUEST).putExtra("request", request));
    }

    /** Deletes the request on the server (apps.deleteRequest) and hides it. */
    public static void removeRequest(Context context, GameRequest request) {
        new ApiRequest2<Boolean>("apps.deleteRequest").param("request_id", request.id).exec();
        hideRequest(context, request);
    }

    /** The request was opened: it is no longer shown as new. */
    public static void markRead(Context context, GameRequest request) {
        request.viewed = true;
    }

    /** Keeps the requests the screen has shown, all of them now viewed. */
    public static void cacheRequests(Context context, ArrayList<GameRequest> requests) {
        for (GameRequest r : requests)
            r.viewed = true;
        cachedRequests = requests;
    }

    /** Fades the still-living request backgrounds to white and turns their highlight off. */
    public static void releaseBackgrounds(List<WeakReference<RequestBgDrawable>> backgrounds) {
        for (WeakReference<RequestBgDrawable> ref : backgrounds) {
            RequestBgDrawable bg = ref.get();
            if (bg != null) {
                bg.disableHighlight();
                ObjectAnimator.ofArgb(bg, "currentColor", 0xffffffff).setDuration(300).start();
            }
        }
    }
}
