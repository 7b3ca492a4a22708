package sova.x.fragments.discussions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;

import org.json.JSONObject;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.fragments.PostViewFragment;

/**
 * A community discussion topic: its messages (board.getComments of "group_id"/"topic_id"), each with
 * its author's name, starting at "comment_id" when given; with "scroll_to_end" it opens at the last one.
 */
public class BoardTopicViewFragment extends LoaderFragment {

    private ScrollView scroll;
    private LinearLayout comments;
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getArguments().getString("title"));
        M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scroll = new ScrollView(inflater.getContext());
        comments = new LinearLayout(inflater.getContext());
        comments.setOrientation(LinearLayout.VERTICAL);
        comments.setPadding(Screen.dp(16), Screen.dp(8), Screen.dp(16), Screen.dp(16));
        scroll.addView(comments);
        return scroll;
    }

    @Override
    protected void a() {
        Bundle args = getArguments();
        ApiRequest2<JSONObject> r = new ApiRequest2<JSONObject>("board.getComments")
                .param("group_id", args.getInt("group_id")).param("topic_id", args.getInt("topic_id"))
                .param("extended", 1).param("count", 100);
        if (args.getInt("comment_id") > 0) {
            r.param("start_comment_id", args.getInt("comment_id"));
        }
        request = r.setCallback(new ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                request = null;
                show(result.optJSONObject("response"));
                b();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                BoardTopicViewFragment.this.onError(error.message);
            }
        }).exec();
    }

    private void show(JSONObject r) {
        if (r == null || comments == null) {
            return;
        }
        PostViewFragment.addCommentRows(comments, r);
        if (getArguments().getBoolean("scroll_to_end")) {
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens a topic: new Builder(topicId, groupId, title).setCommentId(..).setClosed(..).go(context).
     */
    public static class Builder extends FragmentLauncher {

        public Builder(int topicId, int groupId, String title) {
            super(BoardTopicViewFragment.class);
            args.putInt("topic_id", topicId);
            args.putInt("group_id", groupId);
            args.putString("title", title);
        }

        public Builder setCommentId(int commentId) {
            args.putInt("comment_id", commentId);
            return this;
        }

        /** The topic takes no new messages. */
        public Builder setClosed(boolean closed) {
            args.putBoolean("closed", closed);
            return this;
        }

        public Builder setAdmin(boolean admin) {
            args.putBoolean("admin", admin);
            return this;
        }

        /** An admin opens a topic with messages at its last one. */
        public Builder setScrollToEnd(boolean isAdmin, int numComments) {
            args.putBoolean("scroll_to_end", isAdmin && numComments > 0);
            return this;
        }
    }
}
