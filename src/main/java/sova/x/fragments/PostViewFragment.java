package sova.x.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.NewsEntry;
import sova.x.R;

/**
 * A wall post with its comments: the post's text (the entry's, or wall.getById's when the entry came
 * without it) and the comments of wall.getComments, starting at "reply_id" when one is given; with
 * "scroll_to_comments" it opens scrolled to them.
 */
public class PostViewFragment extends LoaderFragment {

    private ScrollView scroll;
    private TextView postText;
    private LinearLayout comments;
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g(R.string.post);
        M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scroll = new ScrollView(inflater.getContext());
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16));
        postText = new TextView(inflater.getContext());
        postText.setText(getArguments().getString("text"));
        content.addView(postText);
        comments = new LinearLayout(inflater.getContext());
        comments.setOrientation(LinearLayout.VERTICAL);
        content.addView(comments);
        scroll.addView(content);
        return scroll;
    }

    @Override
    protected void a() {
        final Bundle args = getArguments();
        final int ownerId = args.getInt("owner_id");
        final int postId = args.getInt("post_id");
        if (args.getString("text", "").isEmpty()) {
            new ApiRequest2<JSONObject>("wall.getById").param("posts", ownerId + "_" + postId).setCallback(new ResultListener<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    JSONArray posts = result.optJSONArray("response");
                    JSONObject post = posts != null ? posts.optJSONObject(0) : null;
                    if (post != null && postText != null) {
                        postText.setText(post.optString("text"));
                    }
                }

                @Override
                public void onError(ApiRequest2.ApiError error) {
                }
            }).exec();
        }
        ApiRequest2<JSONObject> comments = new ApiRequest2<JSONObject>("wall.getComments")
                .param("owner_id", ownerId).param("post_id", postId).param("extended", 1).param("count", 100);
        if (args.getInt("reply_id") > 0) {
            comments.param("start_comment_id", args.getInt("reply_id"));
        }
        request = comments.setCallback(new ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                request = null;
                showComments(result.optJSONObject("response"));
                b();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                PostViewFragment.this.onError(error.message);
            }
        }).exec();
    }

    private void showComments(JSONObject r) {
        if (r == null || comments == null) {
            return;
        }
        addCommentRows(comments, r);
        if (getArguments().getBoolean("scroll_to_comments")) {
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.smoothScrollTo(0, comments.getTop());
                }
            });
        }
    }

    /** Lists the comments of an API answer (items with from_id and text, the authors in profiles and groups) as rows. */
    public static void addCommentRows(LinearLayout comments, JSONObject r) {
        SparseArray<String> names = new SparseArray<>();
        JSONArray profiles = r.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            names.put(p.optInt("id"), (p.optString("first_name") + " " + p.optString("last_name")).trim());
        }
        JSONArray groups = r.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            names.put(-g.optInt("id"), g.optString("name"));
        }
        comments.removeAllViews();
        JSONArray items = r.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            TextView row = new TextView(comments.getContext());
            row.setPadding(0, Screen.dp(12), 0, 0);
            String name = names.get(c.optInt("from_id"));
            row.setText(name != null ? name + ": " + c.optString("text") : c.optString("text"));
            comments.addView(row);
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
     * Opens a post: new Builder(entry).setReplyId(id).open(context).
     */
    public static class Builder extends FragmentLauncher {

        public Builder(NewsEntry entry) {
            super(PostViewFragment.class);
            args.putInt("owner_id", entry.ownerId);
            args.putInt("post_id", entry.postId);
            args.putString("text", entry.text);
            args.putParcelable("entry", entry);
        }

        /** The feed the post was opened from. */
        public Builder setFeedFrom(int feedFrom) {
            args.putInt("feed_from", feedFrom);
            return this;
        }

        /** Where the post was opened from, for the statistics. */
        public Builder setReferrer(String referrer) {
            args.putString("referrer", referrer);
            return this;
        }

        /** The screen opens scrolled to the comments. */
        public Builder scrollToComments() {
            args.putBoolean("scroll_to_comments", true);
            return this;
        }

        /** The screen opens ready to write a comment, with the keyboard shown. */
        public Builder showKeyboard() {
            args.putBoolean("show_keyboard", true);
            return this;
        }

        /** The comment (reply) the comments start at. */
        public Builder setReplyId(int replyId) {
            args.putInt("reply_id", replyId);
            return this;
        }
    }
}
