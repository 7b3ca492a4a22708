package sova.x.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;

import com.vk.api.apps.AddToMenu;
import com.vk.api.apps.RemoveFromMenu;
import com.vk.common.links.AwayLinkHandler;
import com.vk.core.util.ToastUtils;
import com.vk.dto.photo.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.api.Order2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.ViewUtils;
import sova.x.api.apps.AppsGetGameLeaderboard;
import sova.x.api.apps.GameRequests;
import sova.x.api.orders.BuyItemRequest;
import sova.x.api.wall.CreatePostRequest;
import sova.x.auth.AuthSession;
import sova.x.data.ApiApplication;
import sova.x.fragments.userlist.SendRequestToGameFragment;

/**
 * An HTML game of the catalog: its page (argument "url") in the in-app web view, links kept inside the view, and the
 * game's bridge ("AndroidBridge" in the page): API calls on the player's behalf (apiCall), the leaderboard dialog
 * (showLeaderboardBox), buying an item (showOrderBox), a request to a friend (showRequestBox), inviting friends
 * (showInviteBox) and sharing photos to the wall or a chat (showShareBox). Results go back to the page as calls of
 * its functions (see sendCallback). The toolbar's menu copies the game's link and adds it to or removes it from the
 * user's menu. HtmlGameLauncher opens it with the game ("app"); HeadsetManager keeps the music suggestion away while
 * it shows.
 */
public class HtmlGameFragment extends WebViewFragment implements PopupMenu.OnMenuItemClickListener, GameLeaderboardDialog.ResultListener {
    static final String TAG = "HtmlGameFragment";
    private static final int REQUEST_BOX = 1, INVITE_BOX = 3903;

    /** Whether the game is in the user's menu (the popup offers to remove it, else to add it). */
    boolean inMenu;
    private ApiApplication app;
    private int appId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getArguments().putBoolean("in_app", true);
        getArguments().putBoolean("hide_menu", true);
        super.onCreate(savedInstanceState);
        app = getArguments().getParcelable("app");
        appId = getArguments().getInt("app_id");
        inMenu = app != null && app.isInstalled;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateContentView(inflater, container, savedInstanceState);
        webView.addJavascriptInterface(new GameBridge(this), "AndroidBridge");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            ImageButton more = new ImageButton(toolbar.getContext());
            more.setId(R.id.game_menu);
            more.setImageResource(R.drawable.ic_more_vertical_24);
            more.setBackgroundResource(0);
            more.setOnClickListener(new GameMenuClickListener(this));
            toolbar.addView(more, new Toolbar.LayoutParams(Gravity.END));
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy_link:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, "https://vk.com/app" + appId));
                ToastUtils.showToast(R.string.link_copied);
                return true;
            case R.id.game_add_to_menu:
                inMenu = true;
                new AddToMenu(appId).toObservable().subscribe(new AddToMenuConsumer(this), new AddToMenuErrorConsumer(this));
                return true;
            case R.id.game_remove_from_menu:
                inMenu = false;
                new RemoveFromMenu(appId).toObservable().subscribe(new RemoveFromMenuConsumer(this), new RemoveFromMenuErrorConsumer(this));
                return true;
            default:
                return false;
        }
    }

    /** Calls the page's function name with one string argument (an answer, a result word or a JSON text). */
    void sendCallback(String name, String data) {
        if (webView != null && name != null && name.matches("[A-Za-z_$][\\w$.]*")) {
            webView.loadUrl("javascript:" + name + "(" + JSONObject.quote(data) + ")");
        }
    }

    /** The leaderboard dialog's outcome: "success" when it closed, "fail" when it could not show. */
    void onLeaderboardResult(String result) {
        sendCallback("onLeaderboardResult", result);
    }

    public void onOrderResult(String result) {
        sendCallback("onOrderResult", result);
    }

    public void onShareResult(String result) {
        sendCallback("onShareResult", result);
    }

    /**
     * Buys the item of the given type (orders.buyItem) or, with an order id, asks for that order's state; a waiting
     * order is asked again each second (OrderPollListener) until it ends, and its end goes to the listener.
     */
    void checkOrderStatus(String type, String item, int orderId, int attempt, ResultListener listener) {
        new BuyItemRequest(appId, type, item, orderId).setCallback(new OrderPollListener(this, attempt, listener, type, item)).exec();
    }

    /** Posts the text with the photos on the user's wall (wall.post), then tells the game. */
    void shareToWall(String text, ArrayList<Photo> photos, String message) {
        StringBuilder attachments = new StringBuilder();
        for (Photo photo : photos) {
            attachments.append(attachments.length() > 0 ? "," : "").append("photo").append(photo.ownerId).append('_').append(photo.id);
        }
        new CreatePostRequest(AuthSession.getCurrent().getUid(), 0).param("message", message != null ? message : text)
                .param("attachments", attachments.toString()).setCallback(new ResultListener<Object>() {
            @Override
            public void onResult(Object postId) {
                onShareResult(postId != null ? "success" : "fail");
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                onShareResult("fail");
            }
        }).exec();
    }

    /** Hands the text with the photo's link to the share screen, where the user picks the chat. */
    void shareToIm(String text, Photo photo) {
        AwayLinkHandler.openShareScreen(getActivity(), text + " https://vk.com/photo" + photo.ownerId + "_" + photo.id);
        onShareResult("success");
    }

    @Override
    public void onComplete() {
        showInviteBox();
    }

    @Override
    public void onDismiss() {
        onLeaderboardResult("success");
    }

    void showInviteBox() {
        new SendRequestToGameFragment.Builder(appId).multiSelect().withSearch().allowEmpty(false)
                .setTitle(getString(R.string.select_recipient)).startFragmentForResult(this, INVITE_BOX);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BOX) {
            sendCallback(resultCode == Activity.RESULT_OK ? "onRequestSuccess" : "onRequestCancel", "");
        } else if (requestCode == INVITE_BOX) {
            ArrayList<UserProfile> users = data != null ? data.<UserProfile>getParcelableArrayListExtra("result") : null;
            if (resultCode == Activity.RESULT_OK && users != null && !users.isEmpty()) {
                for (UserProfile user : users) {
                    GameRequests.invite(appId, user.uid).exec();
                }
                sendCallback("onInviteResult", "success");
            } else {
                sendCallback("onInviteResult", "fail");
            }
        }
    }

    /** What the game's page may call (each call comes on the web view's thread and runs on the main thread). */
    static final class GameBridge {
        final HtmlGameFragment this$0;

        GameBridge(HtmlGameFragment fragment) {
            this$0 = fragment;
        }

        /** Calls the API method with the parameters (a JSON object); the answer goes to the page's function c. */
        @JavascriptInterface
        public void apiCall(String method, String params, String c) {
            ViewUtils.runOnUiThread(new GameApiCall(this, method, params, c));
        }

        /** Shows the leaderboard with the player's result (a number). */
        @JavascriptInterface
        public void showLeaderboardBox(final String result) {
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HtmlGameFragment f = this$0;
                    if (f.getActivity() == null || f.app == null) {
                        f.onLeaderboardResult("fail");
                        return;
                    }
                    int res;
                    try {
                        res = Integer.parseInt(result.trim());
                    } catch (NumberFormatException e) {
                        res = 0;
                    }
                    new AppsGetGameLeaderboard(f.app).setCallback(new LeaderboardCallback(f, f.getActivity(), res, f.appId)).exec();
                }
            });
        }

        /** Buys an item of the game: {"type": ..., "item": ...}; the end goes to onOrderResult. */
        @JavascriptInterface
        public void showOrderBox(final String order) {
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HtmlGameFragment f = this$0;
                    if (f.getActivity() == null) return;
                    JSONObject o;
                    try {
                        o = new JSONObject(order);
                    } catch (Exception e) {
                        f.onOrderResult("fail");
                        return;
                    }
                    ProgressDialog progress = new ProgressDialog(f.getActivity());
                    progress.setMessage(f.getString(R.string.loading));
                    progress.show();
                    f.checkOrderStatus(o.optString("type", "item"), o.optString("item"), 0, 0, new ShowOrderCallback(f, progress));
                }
            });
        }

        /** Asks the player to send a request of the game to a friend (user_id, the request's text and key). */
        @JavascriptInterface
        public void showRequestBox(final String userId, final String message, final String requestKey) {
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HtmlGameFragment f = this$0;
                    if (f.getActivity() != null) {
                        int uid;
                        try {
                            uid = Integer.parseInt(userId == null ? "" : userId.trim());
                        } catch (NumberFormatException e) {
                            f.sendCallback("onRequestCancel", "");
                            return;
                        }
                        HtmlGameRequestFragment.loadApplication(f.appId, uid, message, requestKey, f);
                    }
                }
            });
        }

        @JavascriptInterface
        public void showInviteBox() {
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (this$0.getActivity() != null) {
                        this$0.showInviteBox();
                    }
                }
            });
        }

        /** Shares the text with the photos ("OWNER_ID,..." of photos.getById) to the wall or ("im") a chat. */
        @JavascriptInterface
        public void showShareBox(final String target, final String text, final String photos) {
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HtmlGameFragment f = this$0;
                    new ApiRequest2<ArrayList<Photo>>("photos.getById") {
                        @Override
                        public Object parseResponse(JSONObject response) throws Exception {
                            ArrayList<Photo> list = new ArrayList<>();
                            JSONArray items = response.getJSONArray("response");
                            for (int i = 0; i < items.length(); i++) {
                                list.add(new Photo(items.getJSONObject(i)));
                            }
                            return list;
                        }
                    }.param("photos", photos).param("photo_sizes", 1)
                            .setCallback(new ShareTargetCallback(f, target, text, null)).exec();
                }
            });
        }
    }
}
