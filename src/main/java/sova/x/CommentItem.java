package sova.x;

import android.support.annotation.NonNull;

import com.vk.dto.common.VerifyInfo;

import java.util.ArrayList;

import sova.x.attachments.Attachment;

/**
 * A comment as the comment rows show it (CommentHolder, DeletedCommentHolder): a post's (NewsComment) or a board
 * topic's (BoardComment).
 */
public interface CommentItem {
    int getId();

    /** The author's id (a community's is negative). */
    int getUid();

    /** The author's photo address. */
    String getPhoto();

    /** The author's name. */
    String getName();

    @NonNull
    VerifyInfo getVerifyInfo();

    CharSequence getText();

    int getTime();

    /** The name of the one the comment answers, or null. */
    String getReplyTo();

    int getLikes();

    boolean isLiked();

    ArrayList<Attachment> getAttachments();

    boolean isPinned();

    boolean isHighlighted();

    /** The user reported the comment. */
    boolean isReported();

    /** The user blocked the comment's author. */
    boolean isBlocked();
}
