/*
 * Shows one wall post as its feed rows followed by its comments in a single list, with bars below
 * for writing a comment. onCreate builds the post rows and starts the load, and doLoadData fetches
 * one page of comments for showComments. The Adapter reads the two shared lists in order, postRows
 * then comments, so every comment position is offset by postRows.size(). After a successful send,
 * sendComment clears the reply target, broadcasts the new comment count, rebuilds the post rows
 * and reloads the comments with showLastComment set so the list ends on the new comment.
 */
package sova.x.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vk.api.comments.CommentRequest;
import com.vk.core.util.Screen;
import com.vk.dto.newsfeed.Owner;
import com.vk.navigation.FragmentLauncher;
import com.vk.stickers.StickerListener;
import com.vk.stickers.views.animation.StickerAnimationView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.app.ui.posts.FeedItem;
import sova.x.NewsComment;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.api.newsfeed.NewsfeedGet;
import sova.x.auth.AuthSession;
import sova.x.fragments.stickers.StickersDetailsFragment;
import sova.x.ui.comments.CommentHolder;
import sova.x.ui.reply.ReplyBarController;

/**
 * A wall post with its comments: the post's rows as the feed shows them (PostListFragment.buildFeedItems) and the comments
 * of wall.getComments (NewsComment rows, CommentHolder), starting at "reply_id" when one is given; with "scroll_to_comments"
 * it opens scrolled to them, with "show_keyboard" ready to write one. Below the list the user writes a comment
 * (wall.createComment), in answer to a comment chosen with its reply button (the reply bar shows whom); an empty comment is
 * not sent.
 */
public class PostViewFragment extends LoaderFragment implements CommentHolder.CommentListener<NewsComment>, StickerListener,
        ReplyBarController.ReplyBarListener {

    /**
     * View type of comment rows. It has to differ from every view type a FeedItem returns, because
     * onCreateViewHolder tells a comment row from a post row by this value alone.
     */
    private static final int COMMENT_ROW = 100;

    /**
     * The post from the "entry" argument. The receiver updates its like state in place, and
     * sendComment updates its comment count.
     */
    private NewsEntry entry;
    /**
     * Rows built from entry; they always come first in the adapter, and showPost rebuilds them
     * after entry changes.
     */
    private final List<FeedItem> postRows = new ArrayList<>();
    /**
     * Replaced whole on each load, never appended to, and shown after postRows.
     */
    private final List<NewsComment> comments = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private UsableRecyclerView list;
    private EditText field;
    /**
     * Null after onDestroyView, like list and field, so every use checks it first.
     */
    private ReplyBarController replyBar;
    /**
     * Null means a top-level comment, which sendComment sends with reply id 0.
     */
    private NewsComment replyTo;
    /**
     * Toggled by onFromClicked; when true, sendComment adds from_group=1.
     */
    private boolean fromGroup;
    /** The comments, once loaded again, show from their end (the user's new one). */
    private boolean showLastComment;
    /**
     * The comments load in flight, kept so onDestroy can cancel it; both callbacks set it back to
     * null.
     */
    private ApiRequest2 request;

    /** The post was liked elsewhere (its footer here): the footer shows it. */
    private final BroadcastReceiver postUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast for this same post that carries "liked" is applied. The one
            // sendComment sends has only "comments", so this fragment ignores its own broadcast. A
            // missing "likes" keeps the current count.
            if (intent.getIntExtra("owner_id", 0) == entry.ownerId && intent.getIntExtra("post_id", 0) == entry.postId && intent.hasExtra("liked")) {
                entry.setFlag(NewsEntry.FLAG_LIKED, intent.getBooleanExtra("liked", false));
                entry.numLikes = intent.getIntExtra("likes", entry.numLikes);
                showPost();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.post);
        entry = getArguments().getParcelable("entry");
        // The rows exist before the view does, so the adapter has them at first layout; the
        // referrer is null when Builder.setReferrer was not called.
        postRows.addAll(PostListFragment.buildFeedItems(getActivity(), entry, getArguments().getString("referrer")));
        // Registered on the application context with the permission, so only senders holding
        // sova.x.permission.ACCESS_DATA reach it; onDestroy unregisters it from the same context.
        getActivity().getApplicationContext().registerReceiver(postUpdated, new IntentFilter("com.vkontakte.android.POST_UPDATED"),
                "sova.x.permission.ACCESS_DATA", null);
        // The load starts before any view exists, which is why showComments checks list for null
        // before scrolling.
        startLoading();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        list = new UsableRecyclerView(context);
        list.setId(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take the space the bars leave, which keeps the bars
        // at the bottom.
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        View bars = createCommentBars(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        content.addView(bars);
        // The third argument is true for a negative ownerId, the community case that onFromClicked
        // serves.
        replyBar = new ReplyBarController(bars.findViewById(R.id.reply_bar), entry.ownerId, entry.ownerId < 0, this);
        field = bars.findViewById(R.id.writebar_edit);
        if (getArguments().getBoolean("show_keyboard")) {
            field.requestFocus();
        }
        return content;
    }

    /**
     * The bars under a list of comments: the reply bar (@id/reply_bar with @id/to and @id/from, for a ReplyBarController) and
     * the write bar (@id/write_bar: the field @id/writebar_edit and the button @id/writebar_send, which calls send).
     */
    public static View createCommentBars(Context context, View.OnClickListener send) {
        LinearLayout bars = new LinearLayout(context);
        bars.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setId(R.id.reply_bar);
        // Padding on the top and sides only, so the reply bar sits directly on the write bar.
        bar.setPadding(Screen.dp(12), Screen.dp(4), Screen.dp(12), 0);
        sova.x.ui.TextView to = new sova.x.ui.TextView(context);
        to.setId(R.id.to);
        to.setSingleLine();
        bar.addView(to);
        sova.x.ui.TextView from = new sova.x.ui.TextView(context);
        from.setId(R.id.from);
        from.setSingleLine();
        from.setPadding(Screen.dp(12), 0, 0, 0);
        bar.addView(from);
        bars.addView(bar);
        LinearLayout write = new LinearLayout(context);
        write.setId(R.id.write_bar);
        EditText field = new EditText(context);
        field.setId(R.id.writebar_edit);
        field.setHint(R.string.comment_hint);
        // Width 0 with weight 1 makes the field fill the row, and the button keeps its own width.
        write.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button button = new Button(context);
        button.setId(R.id.writebar_send);
        button.setText(R.string.send);
        button.setOnClickListener(send);
        write.addView(button);
        bars.addView(write);
        return bars;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the views lets callbacks that arrive later skip them through their null checks.
        list = null;
        field = null;
        replyBar = null;
    }

    @Override
    protected void doLoadData() {
        final Bundle args = getArguments();
        // One page of at most 100 comments; extended=1 adds the profiles and groups that
        // parseComments takes the authors' names from.
        ApiRequest2<JSONObject> r = new ApiRequest2<JSONObject>("wall.getComments")
                .param("owner_id", entry.ownerId).param("post_id", entry.postId).param("extended", 1).param("need_likes", 1).param("count", 100);
        // An absent "reply_id" reads as 0, so the start parameter is left out and the list begins
        // at the first comment.
        if (args.getInt("reply_id") > 0) {
            r.param("start_comment_id", args.getInt("reply_id"));
        }
        request = r.setCallback(new ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                // Cleared before anything else so onDestroy does not cancel a request that has
                // already finished.
                request = null;
                // A result without "response" leaves the comments as they were, but dataLoaded is
                // still called.
                showComments(result.optJSONObject("response"));
                dataLoaded();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                PostViewFragment.this.onError(error.message);
            }
        }).exec();
    }

    /**
     * Rebuilds the rows from entry's current counters; notifyDataSetChanged is used because the
     * number of rows may change.
     */
    private void showPost() {
        postRows.clear();
        postRows.addAll(PostListFragment.buildFeedItems(getActivity(), entry, getArguments().getString("referrer")));
        adapter.notifyDataSetChanged();
    }

    private void showComments(JSONObject r) {
        if (r == null) {
            return;
        }
        comments.clear();
        comments.addAll(parseComments(r));
        adapter.notifyDataSetChanged();
        // showLastComment takes precedence and is reset once used. With 3 post rows and 5
        // comments, getItemCount is 8 and position 7 is the last comment. Without a view the flag
        // stays set for the next load.
        if (list != null && showLastComment) {
            showLastComment = false;
            list.scrollToPosition(adapter.getItemCount() - 1);
        } else if (list != null && getArguments().getBoolean("scroll_to_comments") && !comments.isEmpty()) {
            list.scrollToPosition(postRows.size());
        }
    }

    /** The comments of an API answer (items with from_id and text, the authors in profiles and groups). */
    public static List<NewsComment> parseComments(JSONObject r) {
        List<NewsComment> out = new ArrayList<>();
        try {
            // Names are keyed by the same ids as owners and built once, for every comment to look
            // up.
            SparseArray<Owner> owners = NewsfeedGet.parseOwners(r);
            SparseArray<String> names = new SparseArray<>();
            for (int i = 0; i < owners.size(); i++) {
                names.put(owners.keyAt(i), owners.valueAt(i).getName());
            }
            JSONArray items = r.optJSONArray("items");
            // Missing "items" gives an empty list. An exception ends the loop, and it is logged;
            // the comments parsed before it are still returned.
            for (int i = 0; items != null && i < items.length(); i++) {
                out.add(new NewsComment(items.getJSONObject(i), owners, names));
            }
        } catch (Exception e) {
            sova.app.utils.L.e(e);
        }
        return out;
    }

    /** Sends the written comment (in answer to the chosen one); an empty one is not sent. */
    void sendComment() {
        // Trimming makes a comment of only whitespace count as empty.
        final String text = field.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(getActivity(), R.string.comment_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reply id is that of replyTo, or 0 for a comment answering nobody.
        CommentRequest r = CommentRequest.Companion.getFACTORY().create("comment", entry.ownerId, entry.postId, text, replyTo != null ? replyTo.id : 0);
        if (fromGroup) {
            r.param("from_group", 1);
        }
        r.setCallback(new ResultListener<Object>() {
            @Override
            public void onResult(Object result) {
                // The answer can arrive after the fragment has left its activity; then nothing is
                // done.
                if (getActivity() == null) {
                    return;
                }
                if (field != null) {
                    field.setText("");
                }
                // The reply target and bar are cleared the same way the reply bar's tap clears
                // them.
                onReplyToClicked();
                // The count rises locally and is broadcast with owner_id, post_id and comments so
                // other screens can show the new count.
                entry.numComments++;
                Intent updated = new Intent("com.vkontakte.android.POST_UPDATED").putExtra("owner_id", entry.ownerId)
                        .putExtra("post_id", entry.postId).putExtra("comments", entry.numComments);
                getActivity().sendBroadcast(updated, "sova.x.permission.ACCESS_DATA");
                // The footer is rebuilt with the new count. showLastComment is set before the
                // reload so that showComments ends on the new comment.
                showPost();
                showLastComment = true;
                doLoadData();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), error.message, Toast.LENGTH_SHORT).show();
            }
        }).exec();
    }

    @Override
    public void onDestroy() {
        // A load still running is cancelled; request is null once either of its callbacks has run.
        if (request != null) {
            request.cancel();
        }
        getActivity().getApplicationContext().unregisterReceiver(postUpdated);
        super.onDestroy();
    }

    @Override
    public void onSwipeAction(NewsComment comment) {
        // A swipe on a comment does the same as its reply button.
        onReplyClick(comment);
    }

    /** Likes the comment, or takes the like back (likes.add / likes.delete of the comment). */
    @Override
    public void onLikeClick(final NewsComment comment) {
        // The wanted state is the opposite of the current one. The comment changes only in
        // onResult, so a failed request leaves it as it was.
        final boolean like = !comment.userLikes;
        new ApiRequest2<JSONObject>(like ? "likes.add" : "likes.delete").param("type", "comment").param("owner_id", entry.ownerId)
                .param("item_id", comment.id).setCallback(new ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                comment.userLikes = like;
                // The count comes from the server's answer rather than being counted locally.
                comment.likesCount = result.optJSONObject("response").optInt("likes");
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                Toast.makeText(getActivity(), error.message, Toast.LENGTH_SHORT).show();
            }
        }).exec();
    }

    /** The next comment answers this one: the reply bar names its author. */
    @Override
    public void onReplyClick(NewsComment comment) {
        // The target is kept even without a view, so a send later in the same view uses it.
        replyTo = comment;
        if (replyBar != null) {
            replyBar.setReplyTo(comment.getName());
        }
        if (field != null) {
            field.requestFocus();
        }
    }

    @Override
    public void onStickerSelected(int stickerId) {
        // A sticker in a comment opens its details, with "comments" given as the source.
        StickersDetailsFragment.showById(stickerId, "comments", getActivity());
    }

    @Override
    public void onStickerAnimationLoaded(String commentId, StickerAnimationView view) {
        // The animation starts as soon as it has loaded.
        view.playAnimation();
    }

    @Override
    public void onStickerLoaded(String commentId) {
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    /** The reply bar's "reply to" was tapped: the next comment answers nobody. */
    @Override
    public void onReplyToClicked() {
        replyTo = null;
        if (replyBar != null) {
            // An empty name clears the bar's reply target.
            replyBar.setReplyTo("");
        }
    }

    /** A community's post: the next comment is written as the community, or again as the user. */
    @Override
    public void onFromClicked() {
        // Each tap switches who the next comment is written as; the bar shows the community or the
        // user's name.
        fromGroup = !fromGroup;
        if (fromGroup) {
            replyBar.showAsCommunity();
        } else {
            replyBar.setFrom(AuthSession.get().getName());
        }
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // With 3 post rows, positions 0 to 2 take their row's view type and position 3 is
            // comments[0].
            return position < postRows.size() ? postRows.get(position).getViewType() : COMMENT_ROW;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == COMMENT_ROW) {
                return new CommentHolder<NewsComment>(parent, PostViewFragment.this, PostViewFragment.this);
            }
            // Post rows get a plain holder, and their FeedItem binds straight onto itemView.
            return new UsableRecyclerView.ViewHolder(PostListFragment.createRowView(parent.getContext(), viewType));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Later positions hold a CommentHolder, because getItemViewType gave them COMMENT_ROW;
            // the index into comments is shifted by postRows.size().
            if (position < postRows.size()) {
                postRows.get(position).bindView(holder.itemView, position);
            } else {
                ((CommentHolder<NewsComment>) holder).setItem(comments.get(position - postRows.size()));
            }
        }

        @Override
        public int getItemCount() {
            // The post rows always count, so the list shows the post even before the comments load
            // or when there are none.
            return postRows.size() + comments.size();
        }
    }

    /**
     * Opens a post: new Builder(entry).setReplyId(id).open(context).
     */
    public static class Builder extends FragmentLauncher {

        /**
         * onCreate takes the post from the parcelled "entry"; the owner id, post id and text go
         * with it in the same arguments.
         */
        public Builder(NewsEntry entry) {
            super(PostViewFragment.class);
            args.putInt("owner_id", entry.ownerId);
            args.putInt("post_id", entry.postId);
            args.putString("text", entry.text);
            args.putParcelable("entry", entry);
        }

        /** The feed the post was opened from. */
        public Builder setFeedFrom(int feedFrom) {
            // Stored as "feed_from" in the arguments.
            args.putInt("feed_from", feedFrom);
            return this;
        }

        /** Where the post was opened from, for the statistics. */
        public Builder setReferrer(String referrer) {
            // onCreate and showPost pass this to PostListFragment.buildFeedItems each time they
            // build the post rows.
            args.putString("referrer", referrer);
            return this;
        }

        /** The screen opens scrolled to the comments. */
        public Builder scrollToComments() {
            // showComments scrolls to the first comment only when at least one was loaded.
            args.putBoolean("scroll_to_comments", true);
            return this;
        }

        /** The screen opens ready to write a comment, with the keyboard shown. */
        public Builder showKeyboard() {
            // The write field takes focus when the view is created.
            args.putBoolean("show_keyboard", true);
            return this;
        }

        /** The comment (reply) the comments start at. */
        public Builder setReplyId(int replyId) {
            // Only an id above 0 is sent as start_comment_id; 0 loads from the first comment.
            args.putInt("reply_id", replyId);
            return this;
        }
    }
}
