/*
 * Keeps a list of BoardComment rows that mirrors the window the CommentListController reports.
 * Every insert or replace callback swaps the whole list and refreshes the adapter, and the scroll
 * listener asks the controller for more when the user nears either end. Writing goes through
 * sendComment, which reads the shared replyTo and fromGroup state set by the reply bar callbacks,
 * then either appends the new comment locally or reloads near the end. Likes are sent per comment
 * and patched into the row on success. View fields are cleared in onDestroyView, and the
 * controller's requests are cancelled in onDestroy.
 */
package sova.x.fragments.discussions;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vk.api.comments.CommentRequest;
import com.vk.navigation.FragmentLauncher;
import com.vk.stickers.StickerListener;
import com.vk.stickers.views.animation.StickerAnimationView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.api.board.BoardComment;
import sova.x.attachments.PollAttachment;
import sova.x.auth.AuthSession;
import com.vk.auth.AuthSettings;
import sova.x.fragments.stickers.StickersDetailsFragment;
import sova.x.ui.CommentListController;
import sova.x.ui.comments.CommentHolder;
import sova.x.ui.reply.ReplyBarController;

/**
 * A community discussion topic ("group_id", "topic_id"): its comments (BoardComment rows, CommentHolder), paged up and down by
 * a CommentListController; with "scroll_to_end" it opens at the last one. Below the list the user
 * writes a comment (board.createComment), unless the topic is "closed"; an empty comment is not sent.
 */
public class BoardTopicViewFragment extends LoaderFragment implements CommentListController.CommentListener,
        CommentHolder.CommentListener<BoardComment>, StickerListener, ReplyBarController.ReplyBarListener {

    /**
     * The rows the adapter shows; always replaced wholesale from the controller's list, never
     * edited in place.
     */
    private final List<BoardComment> comments = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private CommentListController controller;
    private UsableRecyclerView list;
    private EditText field;
    private ReplyBarController replyBar;
    /**
     * The comment the next message answers, or null; its id goes out as the reply target, and it
     * is reset after each successful send.
     */
    private BoardComment replyTo;
    /**
     * Whether the next comment is posted as the community; flipped by onFromClicked and read both
     * when sending and when placing the sent comment.
     */
    private boolean fromGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getArguments().getString("title"));
        // The owner passed to the controller is the community id negated; comment_id (0 when
        // absent) and scroll_to_end come from the builder's arguments.
        controller = new CommentListController(-groupId(), getArguments().getInt("topic_id"), getArguments().getInt("comment_id"), this,
                getArguments().getBoolean("scroll_to_end"));
        startLoading();
    }

    private int groupId() {
        return getArguments().getInt("group_id");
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
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) rv.getLayoutManager();
                // The end counts as near when the last visible row is within three of the list's
                // end. With 20 rows, reaching position 17 while scrolling down asks for the next
                // page; scrolling up to any of the first three rows asks for the previous one.
                if (dy > 0 && manager.findLastVisibleItemPosition() >= comments.size() - 3) {
                    controller.loadNext(rv.getContext());
                } else if (dy < 0 && manager.findFirstVisibleItemPosition() <= 2) {
                    controller.loadPrevious(rv.getContext());
                }
            }
        });
        // Zero height with weight 1 makes the list take whatever height the comment bars leave.
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A closed topic gets no bars, so field and replyBar stay null and rows hide their reply
        // action (see the adapter).
        if (!getArguments().getBoolean("closed")) {
            View bars = sova.x.fragments.PostViewFragment.createCommentBars(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendComment();
                }
            });
            content.addView(bars);
            replyBar = new ReplyBarController(bars.findViewById(R.id.reply_bar), -groupId(), true, this);
            field = bars.findViewById(R.id.writebar_edit);
        }
        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Callbacks that arrive after the view is gone check these for null instead of touching a
        // dead view.
        list = null;
        field = null;
        replyBar = null;
    }

    /** Loads the topic from its first comment. */
    @Override
    protected void doLoadData() {
        // Starting position 0 is the first comment; a later send may reset to another position.
        controller.reset(0, getActivity());
    }

    /** Sends the written comment; an empty one is not sent. The new comment shows at the end of the topic. */
    void sendComment() {
        // Trimmed before the check, so a message of only spaces counts as empty and is not sent.
        final String text = field.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(getActivity(), R.string.comment_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reply target id is 0 when no comment is being answered.
        CommentRequest r = CommentRequest.Companion.getFACTORY().create("topic_comment", -groupId(), getArguments().getInt("topic_id"), text,
                replyTo != null ? replyTo.id : 0);
        if (fromGroup) {
            r.param("from_group", 1);
        }
        r.setCallback(new ResultListener<Object>() {
            @Override
            public void onResult(Object result) {
                AuthSettings me = AuthSession.get();
                // Builds the comment locally from the id in the response and the session's name
                // and photo instead of fetching it.
                BoardComment c = new BoardComment();
                c.id = ((JSONObject) result).optInt("response");
                // When posting as the community, the author id is the negated community id;
                // otherwise it is the user's own id.
                c.fromId = fromGroup ? -groupId() : me.getUid();
                c.ownerName = me.getName();
                c.ownerPhoto = me.getPhoto();
                // Current time in seconds since the epoch.
                c.date = (int) (System.currentTimeMillis() / 1000);
                c.setText(text);
                if (field != null) {
                    field.setText("");
                }
                // Drops the reply target and clears the reply bar, so the next comment is not a
                // reply too.
                onReplyToClicked();
                // A comment posted as the user while the list is already at the bottom is appended
                // in place. Any other case reloads the topic from one before the controller's max
                // position, clamped to 0: a max position of 40 reloads from 39.
                if (controller.isAtBottom() && !fromGroup) {
                    controller.appendComment(c);
                } else {
                    controller.reset(Math.max(0, controller.getMaxPosition() - 1), getActivity());
                }
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                Toast.makeText(getActivity(), error.message, Toast.LENGTH_SHORT).show();
            }
        }).exec();
    }

    @Override
    public void onDestroy() {
        // Cancels the controller's pending loads before the fragment goes.
        controller.cancelRequests();
        super.onDestroy();
    }

    // CommentListController.CommentListener: the controller's window of comments is what the list shows

    @Override
    public void onPollUpdated(PollAttachment poll) {
    }

    @Override
    public void onReset() {
        // Empties the rows at once so nothing stale shows while the controller loads again.
        comments.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    /** A load ended (the controller tells it so): the topic shows. */
    @Override
    public void onLoadStarted() {
        if (!loaded) {
            dataLoaded();
        }
    }

    @Override
    public void onLoadProgress(int loadedCount) {
    }

    @Override
    public void onRangeInserted(int startPosition, List<BoardComment> newList) {
        // Inserts and replacements are handled alike: the list passed in becomes the whole row
        // set.
        show(newList);
    }

    @Override
    public void onRangeReplaced(int rangeSize, boolean inHead, List<BoardComment> newList) {
        show(newList);
    }

    private void show(List<BoardComment> newList) {
        comments.clear();
        comments.addAll(newList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void scrollToPosition(int i, boolean smooth) {
        // Ignored when there is no view or the position is negative.
        if (list == null || i < 0) {
            return;
        }
        if (smooth) {
            list.smoothScrollToPosition(i);
        } else {
            list.scrollToPosition(i);
        }
    }

    // CommentHolder.CommentListener

    @Override
    public void onSwipeAction(BoardComment comment) {
        onReplyClick(comment);
    }

    /** Likes the comment, or takes the like back (likes.add / likes.delete of the topic comment). */
    @Override
    public void onLikeClick(final BoardComment comment) {
        // The request follows the current state: a liked comment is unliked and an unliked one is
        // liked; the flag itself changes only on success.
        final boolean like = !comment.userLikes;
        new ApiRequest2<JSONObject>(like ? "likes.add" : "likes.delete").param("type", "topic_comment").param("owner_id", -groupId())
                .param("item_id", comment.id).setCallback(new ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                comment.userLikes = like;
                // The count comes from the response rather than being incremented locally.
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
    public void onReplyClick(BoardComment comment) {
        // Replying needs the comment bars, which a closed topic lacks.
        if (replyBar == null) {
            return;
        }
        replyTo = comment;
        replyBar.setReplyTo(comment.getName());
        field.requestFocus();
    }

    @Override
    public void onStickerSelected(int stickerId) {
        StickersDetailsFragment.showById(stickerId, "comments", getActivity());
    }

    @Override
    public void onStickerAnimationLoaded(String commentId, StickerAnimationView view) {
        view.playAnimation();
    }

    @Override
    public void onStickerLoaded(String commentId) {
    }

    // ReplyBarController.ReplyBarListener

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    @Override
    public void onReplyToClicked() {
        replyTo = null;
        if (replyBar != null) {
            replyBar.setReplyTo("");
        }
    }

    /** The user runs the community: the next comment is written as the community, or again as the user. */
    @Override
    public void onFromClicked() {
        // Each call flips between posting as the community and as the user; the bar shows which
        // one applies.
        fromGroup = !fromGroup;
        if (fromGroup) {
            replyBar.showAsCommunity();
        } else {
            replyBar.setFrom(AuthSession.get().getName());
        }
    }

    private final class Adapter extends RecyclerView.Adapter<CommentHolder<BoardComment>> {
        @Override
        public CommentHolder<BoardComment> onCreateViewHolder(ViewGroup parent, int viewType) {
            // The reply action shows only when the bars exist, and this is read when each holder
            // is created.
            return new CommentHolder<BoardComment>(parent, BoardTopicViewFragment.this, BoardTopicViewFragment.this).setReplyVisible(replyBar != null);
        }

        @Override
        public void onBindViewHolder(CommentHolder<BoardComment> holder, int position) {
            holder.setItem(comments.get(position));
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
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
            // Set only for an admin opening a topic with at least one comment; an admin opening an
            // empty topic starts at the top.
            args.putBoolean("scroll_to_end", isAdmin && numComments > 0);
            return this;
        }
    }
}
