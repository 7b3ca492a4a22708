/*
 * Keeps a window of board comments for one topic and reports every change to a CommentListener.
 * loadNext grows the window downward and loadPrevious grows it upward, each through a
 * BoardGetComments request for twice pageSize items. The current window lives in comments, ordered
 * by position. Windows left behind by reset or jumpTo go to pageChunks, so a later jump into one
 * of them needs no request. requestId works as a generation counter: reset and jumpTo bump it, and
 * each callback compares the value it captured, so responses for an abandoned window are dropped.
 */
package sova.x.ui;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.board.BoardComment;
import sova.x.api.board.BoardGetComments;
import sova.x.attachments.PollAttachment;

public final class CommentListController {
    /**
     * Sets the offset of the first request after a reset and is the base of loadPrevious's offset.
     * loadPrevious lowers it by the number of comments it adds.
     */
    private int anchorPosition;
    private volatile boolean loadingBottom;
    private volatile boolean loadingTop;
    private volatile boolean topReached;
    private AtomicInteger requestId = new AtomicInteger(0);
    /**
     * Stays -1 until a response arrives. loadPrevious does nothing while it is zero or below. Each
     * response sets it to the larger of the response offset and the window size.
     */
    private int maxPosition = -1;
    /**
     * Holds archived windows. The current list is added here when it is replaced. A chunk taken
     * back by jumpTo also stays here, so the current list can be one of these entries too.
     */
    private ArrayList<LinkedList<BoardComment>> pageChunks = new ArrayList<>();
    private LinkedList<BoardComment> comments = new LinkedList<>();
    private volatile BoardGetComments topRequest = null;
    private volatile BoardGetComments bottomRequest = null;
    private volatile boolean bottomReached = false;
    private final int ownerId;
    private int topicId;
    private final int pageSize;
    @NonNull
    private final CommentListener listener;
    /**
     * When true, the next bottom load asks by offset even if comments is not empty. The first
     * successful bottom load clears it and scrolls to the last item.
     */
    private boolean useOffsetPaging;

    public CommentListController(int ownerId, int topicId, int targetCommentId, @NonNull CommentListener listener, boolean useOffsetPaging) {
        this.ownerId = ownerId;
        this.topicId = topicId;
        // Requests ask for pageSize * 2, which is 40 comments.
        this.pageSize = 20;
        this.listener = listener;
        this.useOffsetPaging = useOffsetPaging;
    }

    public final void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    /**
     * Only the first and last entries are checked, so the list must be sorted by ascending
     * position. An empty list contains no position.
     */
    private static boolean containsPosition(LinkedList<BoardComment> comments, int p) {
        return !comments.isEmpty() && p >= comments.getFirst().position
                && p <= comments.getLast().position;
    }

    /**
     * Trailing entries of the current list that also appear in the batch (by equals) are dropped,
     * then the whole batch is appended, so overlapping comments come from the response. Example:
     * the list ends with positions 18 and 19 and a 40-item batch starts at 18; both are removed
     * and 38 count as new. A batch that adds nothing sets bottomReached. The listener gets the new
     * count and a copy of the list.
     */
    private int appendToTail(@NonNull List<BoardComment> toAppend) {
        int newCount = toAppend.size();
        int oldSize = this.comments.size();

        // prevent duplications
        while (!this.comments.isEmpty() && toAppend.contains(this.comments.getLast())) {
            this.comments.removeLast();
            newCount--;
        }

        this.comments.addAll(toAppend);
        this.bottomReached = (newCount == 0);
        this.listener.onRangeReplaced(newCount, false, new ArrayList<>(comments));
        return newCount;
    }

    /**
     * Bumping requestId first makes in-flight callbacks stale. The old window is archived and the
     * list restarts empty. loadNext then asks by offset from newAnchorPosition, because an empty
     * list always takes the offset branch.
     */
    public final void reset(int newAnchorPosition, Context context) {
        requestId.incrementAndGet();
        this.loadingBottom = false;
        this.bottomReached = false;
        this.loadingTop = false;
        this.topReached = false;
        this.anchorPosition = newAnchorPosition;
        this.maxPosition = -1;
        archiveCurrentPage();
        this.comments = new LinkedList<>();
        this.listener.onReset();
        loadNext(context);
    }

    /**
     * Removes every entry equal to comment. Each entry whose position is above the comment's
     * position moves down by one, whether or not this list held a match. Returns the index of the
     * last match, or -1.
     */
    private static int removeFromList(LinkedList<BoardComment> comments, BoardComment comment) {
        Iterator<BoardComment> iter = comments.iterator();
        int index = 0;
        int removedIndex = -1;
        while (iter.hasNext()) {
            BoardComment current = iter.next();
            if (comment.equals(current)) {
                iter.remove();
                removedIndex = index;
            } else if (comment.position < current.position) {
                current.position -= 1;
            }
            index++;
        }
        return removedIndex;
    }

    /**
     * An empty window is not archived.
     */
    private void archiveCurrentPage() {
        if (!this.comments.isEmpty()) {
            this.pageChunks.add(this.comments);
        }
    }

    /**
     * Each volatile field is read once into a local, so the null check and the cancel act on the
     * same request.
     */
    public final void cancelRequests() {
        ApiRequest2 topRequest = this.topRequest;
        if (topRequest != null) {
            topRequest.cancel();
        }

        ApiRequest2 bottomRequest = this.bottomRequest;
        if (bottomRequest != null) {
            bottomRequest.cancel();
        }
    }

    /**
     * Positions shift in the current list and in every archived chunk, and maxPosition drops by
     * one. The index passed to onRangeInserted is -1 when the comment was not in the current
     * window.
     */
    public final void deleteComment(BoardComment comment) {
        int removedIndex = removeFromList(comments, comment);
        for (LinkedList<BoardComment> allComments : pageChunks) {
            removeFromList(allComments, comment);
        }
        this.maxPosition--;
        this.listener.onDataSetChanged();
        this.listener.onRangeInserted(removedIndex, new ArrayList<>(comments));
    }

    /**
     * targetCommentId is matched against position fields, not ids. There are three cases: the
     * position is in the current window, in an archived chunk, or in neither. The last case falls
     * back to reset and a fresh load.
     */
    public final CommentListController jumpTo(int targetCommentId, Context context) {
        requestId.incrementAndGet();
        this.listener.onLoadStarted();
        this.listener.onLoadStarted();

        // Clearing both loading flags after the requestId bump lets new loads start, since older
        // callbacks are now ignored. Loads extend the window when the target is within pageSize of
        // either end. Example: first 100, last 139, target 110 gives 90 <= 100, so loadPrevious
        // runs; 130 < 139, so loadNext is skipped.
        if (containsPosition(comments, targetCommentId)) {
            this.loadingTop = false;
            this.loadingBottom = false;
            int position = 0;
            for (BoardComment comment : comments) {
                if (comment.position == targetCommentId) {
                    this.listener.scrollToPosition(position, false);
                }
                position++;
            }

            if (targetCommentId - pageSize <= (comments.isEmpty() ? 0 : comments.getFirst().position)) {
                loadPrevious(context);

            }
            if (targetCommentId + pageSize >= (comments.isEmpty() ? 0 : comments.getLast().position)) {
                loadNext(context);
            }
            return this;

        } else {
            LinkedList<BoardComment> postPage = null;

            for (LinkedList<BoardComment> chunk : pageChunks) {
                if (containsPosition(chunk, targetCommentId)) {
                    postPage = chunk;
                    break;
                }
            }

            // The chunk becomes the current window as it is, after the old window is archived.
            // Paging state is cleared as in reset, but no request is sent, and the listener gets
            // the whole chunk as one replaced range.
            if (postPage != null) {
                this.loadingBottom = false;
                this.bottomReached = false;
                this.loadingTop = false;
                this.topReached = false;
                this.anchorPosition = targetCommentId;
                this.maxPosition = -1;
                archiveCurrentPage();
                this.comments = postPage;
                this.listener.onReset();
                this.listener.onRangeReplaced(comments.size(), false, new ArrayList<>(comments));
                int position = 0;
                for (BoardComment comment : comments) {
                    if (comment.position == targetCommentId) {
                        this.listener.scrollToPosition(position, false);
                    }
                    position++;
                }
                return this;
            } else {
                reset(targetCommentId, context);
            }
            return this;
        }
    }

    /**
     * Does nothing while a top load runs, after the top was reached, before any response has set
     * maxPosition above zero, or when the anchor is at offset zero. Otherwise it asks for 40
     * comments starting pageSize before the anchor, clamped at 0; anchor 50 gives offset 30.
     */
    public final synchronized void loadPrevious(Context context) {
        if (loadingTop || topReached) {
            return;
        }
        if (maxPosition <= 0) {
            return;
        }
        if (anchorPosition <= 0) {
            return;
        }

        final int requestId = this.requestId.get();
        this.loadingTop = true;
        this.listener.onLoadProgress(comments.size());

        if (topRequest != null) {
            topRequest.cancel();
        }
        topRequest = new BoardGetComments(ownerId, topicId, this.pageSize * 2,
                BoardGetComments.PagingKey.offset,
                Math.max(this.anchorPosition - this.pageSize, 0));
        topRequest.setCallback(new ResultListener() {
            @Override
            public final void onResult(Object o) {
                BoardGetComments.CommentsResponse result = (BoardGetComments.CommentsResponse) o;
                if (requestId == CommentListController.this.requestId.get()) {
                    if (result.poll != null) {
                        CommentListController.this.listener.onPollUpdated(result.poll);
                    }
                    List<BoardComment> items = result.items;
                    int newCount = items.size();

                    // prevent duplications
                    while (!CommentListController.this.comments.isEmpty() && items.contains(CommentListController.this.comments.getFirst())) {
                        CommentListController.this.comments.removeFirst();
                        newCount--;
                    }
                    CommentListController.this.comments.addAll(0, items);

                    CommentListController.this.topReached = (newCount == 0);
                    CommentListController.this.listener.onRangeReplaced(newCount, true, new ArrayList<>(CommentListController.this.comments));

                    // A response offset below the known maximum discards every archived window.
                    if (result.offset < CommentListController.this.maxPosition) {
                        CommentListController.this.pageChunks.clear();
                    }

                    CommentListController commentListController = CommentListController.this;
                    int count = result.offset;
                    if (CommentListController.this.comments.size() > count) {
                        count = CommentListController.this.comments.size();
                    }

                    commentListController.maxPosition = count;
                    CommentListController.this.listener.onDataSetChanged();
                    if (result.items.size() < 0) {
                        CommentListController.this.topReached = true;
                    }

                    CommentListController.this.anchorPosition = CommentListController.this.anchorPosition - newCount;
                    CommentListController.this.loadingTop = false;
                    CommentListController.this.listener.onLoadProgress(CommentListController.this.comments.size());
                }
            }

            @Override
            public final void onError(ApiRequest2.ApiError error) {
                if (requestId == CommentListController.this.requestId.get()) {
                    CommentListController.this.loadingTop = false;
                    CommentListController.this.listener.onLoadProgress(CommentListController.this.comments.size());
                }
            }
        });
        topRequest.execute();
    }

    /**
     * Uses offset paging from anchorPosition for the first load of a window or while
     * useOffsetPaging is set. Otherwise it continues from the id of the last comment held.
     */
    public final synchronized void loadNext(final Context context) {
        if (this.loadingBottom || this.bottomReached) {
            return;
        }

        final int requestId = this.requestId.get();
        this.loadingBottom = true;
        this.listener.onLoadProgress(comments.size());

        if (bottomRequest != null) {
            bottomRequest.cancel();
        }
        if (useOffsetPaging) {
            bottomRequest = new BoardGetComments(ownerId, topicId, this.pageSize * 2, BoardGetComments.PagingKey.offset, this.anchorPosition);
        } else if (this.comments.isEmpty()) {
            bottomRequest = new BoardGetComments(ownerId, topicId, this.pageSize * 2, BoardGetComments.PagingKey.offset, this.anchorPosition);
        } else {
            bottomRequest = new BoardGetComments(ownerId, topicId, this.pageSize * 2, BoardGetComments.PagingKey.startCommentId, this.comments.getLast().id);
        }
        bottomRequest.setCallback(new ResultListener() {
            @Override
            public final void onResult(Object o) {
                BoardGetComments.CommentsResponse result = (BoardGetComments.CommentsResponse) o;
                if (requestId == CommentListController.this.requestId.get()) {
                    int oldCount = CommentListController.this.comments.size();
                    if (result.poll != null) {
                        CommentListController.this.listener.onPollUpdated(result.poll);
                    }
                    CommentListController.this.appendToTail(result.items);
                    if (result.offset < CommentListController.this.maxPosition) {
                        CommentListController.this.pageChunks.clear();
                    }

                    CommentListController commentListController = CommentListController.this;
                    int count = result.offset;
                    if (CommentListController.this.comments.size() > count) {
                        count = CommentListController.this.comments.size();
                    }

                    commentListController.maxPosition = count;
                    CommentListController.this.listener.onDataSetChanged();
                    // A page shorter than 40 marks the bottom as reached. If the window was empty
                    // before this response, loadPrevious is tried next, now that maxPosition has
                    // been set.
                    if (result.items.size() < CommentListController.this.pageSize * 2) {
                        CommentListController.this.bottomReached = true;
                        if (oldCount == 0) {
                            CommentListController.this.loadPrevious(context);
                        }
                    }

                    CommentListController.this.loadingBottom = false;
                    CommentListController.this.listener.onLoadStarted();

                    // Only the first offset load scrolls to the last item; later loads page by
                    // comment id.
                    if (useOffsetPaging) {
                        useOffsetPaging = false;
                        CommentListController.this.listener.scrollToPosition(CommentListController.this.comments.size() - 1, false);
                    }
                }
            }

            @Override
            public final void onError(ApiRequest2.ApiError error) {
                if (requestId == CommentListController.this.requestId.get()) {
                    CommentListController.this.loadingBottom = false;
                    CommentListController.this.listener.onLoadStarted();
                }
            }
        });
        bottomRequest.execute();
    }

    /**
     * True when the last held comment is at position maxPosition - 1. Always false for an empty
     * window.
     */
    public final boolean isAtBottom() {
        return !comments.isEmpty() && comments.getLast().position == maxPosition - 1;
    }

    /**
     * New comments are added only while the window reaches the bottom. The comment takes position
     * maxPosition, maxPosition then grows by one, and the list scrolls smoothly to the new
     * comment.
     */
    public final void appendComment(BoardComment newComment) {
        if (isAtBottom()) {
            newComment.position = maxPosition;
            this.comments.add(newComment);
            maxPosition++;
            this.listener.onDataSetChanged();
            this.listener.onRangeReplaced(1, false, new ArrayList<>(comments));
            this.listener.scrollToPosition(this.comments.size() - 1, true);
        }
    }

    public final boolean isBottomReached() {
        return bottomReached;
    }

    public final int getMaxPosition() {
        return maxPosition;
    }

    /**
     * Every callback that carries a list gets a fresh ArrayList copy of the window.
     */
    public interface CommentListener {
        void onPollUpdated(PollAttachment poll);

        void onReset();

        void onDataSetChanged();

        void onLoadStarted();

        void onLoadProgress(int loadedCount);

        void onRangeInserted(int startPosition, List<BoardComment> newList);

        void onRangeReplaced(int rangeSize, boolean inHead, List<BoardComment> newList);

        void scrollToPosition(int i, boolean smooth);
    }
}
