/*
 * Chat row for a comment event: it binds the author's picture, name and text, and a tap builds an
 * options dialog from what the presenter knows about that comment. Other people's comments get
 * report and either like or unlike, and every comment gets profile and copy. Each chosen item
 * calls the weakly held presenter with the event's ids. Self events show the name in a separate
 * field drawn over a star badge.
 */
package sova.x.live.views.chat.items;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vk.imageloader.view.VKCircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import sova.x.AlertDialogs;
import sova.x.Density;
import sova.x.R;
import sova.x.live.api.models.LiveEventModel;
import sova.x.live.views.chat.ChatContract.ChatPresenter;
import sova.x.ui.LinkedTextView;

public final class LiveCommentView extends FrameLayout implements DismissableView {
    private AlertDialog dialog;
    private final VKCircleImageView userPic;
    private final LinkedTextView userName;
    /**
     * Shown in place of userName for self events, on top of the StarBadgeDrawable background set
     * in the constructor.
     */
    private final LinkedTextView selfUserName;
    private final LinkedTextView commentText;
    /**
     * Held weakly; once it clears, no dialog item does anything.
     */
    private WeakReference<ChatPresenter> presenter;
    LiveEventModel event;

    public LiveCommentView(Context context) {
        this(context, null);
    }

    private LiveCommentView(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    private LiveCommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.live_chat_comment, this, true);
        commentText = (LinkedTextView) findViewById(R.id.liveCommentText);
        userPic = (VKCircleImageView) findViewById(R.id.liveCommentUserPic);
        userName = (LinkedTextView) findViewById(R.id.liveCommentUser);
        selfUserName = (LinkedTextView) findViewById(R.id.liveCommentUserSelf);
        selfUserName.setBackgroundDrawable(new StarBadgeDrawable(context));

        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(Density.dp(12.0f), Density.dp(6.0f), Density.dp(12.0f), Density.dp(6.0f));
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_live_comment_ripple));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Parallel lists: the picked index is mapped back through actions, so the two
                // lists must always grow together.
                ArrayList<String> labels = new ArrayList<>();
                final ArrayList<String> actions = new ArrayList<>();

                final ChatPresenter chatPresenter = presenter.get();
                // Report and like need the presenter to know who owns the comment and whether it
                // is liked, so they are left out for own comments and when the presenter is gone,
                // leaving only profile and copy.
                if (chatPresenter != null && !chatPresenter.isOwnComment(event.userId)) {
                    labels.add(getContext().getString(R.string.report_content));
                    actions.add("report");

                    // Only one of like and unlike is offered, chosen from the current like state
                    // of this owner and comment id pair.
                    if (chatPresenter.isLikedComment(event.ownerId, event.commentId)) {
                        labels.add(getContext().getString(R.string.unlike));
                        actions.add("unlike");
                    } else {
                        labels.add(getContext().getString(R.string.like));
                        actions.add("like");
                    }
                }

                // Profile and copy always come last, so index 0 is either report or profile
                // depending on the entries above.
                labels.add(getContext().getString(R.string.profile));
                actions.add("profile");

                labels.add(getContext().getString(R.string.copy));
                actions.add("copy");

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                dialog = new AlertDialogs.AlertDialogBuilder(getContext())
                        .setTitle(R.string.comment)
                        .setItems(labels.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (chatPresenter != null) {
                                    switch (actions.get(which)) {
                                        case "report":
                                            chatPresenter.reportComment(event.ownerId, event.commentId);
                                            break;
                                        case "like":
                                            chatPresenter.likeComment(event.ownerId, event.commentId);
                                            break;
                                        case "unlike":
                                            chatPresenter.unlikeComment(event.ownerId, event.commentId);
                                            break;
                                        case "profile":
                                            chatPresenter.showProfile(event.userId);
                                            break;
                                        case "copy":
                                            // Copies the event's plain text rather than the text
                                            // shown in commentText.
                                            chatPresenter.copyText(event.plainText);
                                            break;
                                    }
                                }
                            }
                        })
                        .show();
            }
        });
    }

    public final void setModel(LiveEventModel event) {
        this.event = event;
        // The user's photo takes priority over the group's; with neither, the previous picture
        // stays.
        if (event.user != null) {
            userPic.load(event.user.photo);
        } else if (event.group != null) {
            userPic.load(event.group.photo);
        }
        commentText.setText(event.text);
        // Only one name field is visible at a time, and the hidden one is set GONE so it takes up
        // no space.
        if (event.self) {
            selfUserName.setVisibility(VISIBLE);
            userName.setVisibility(GONE);
            selfUserName.setText(event.userName);
        } else {
            selfUserName.setVisibility(GONE);
            userName.setVisibility(VISIBLE);
            userName.setText(event.userName);
        }
    }

    @Override
    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public final void setPresenter(ChatPresenter presenter) {
        this.presenter = new WeakReference<>(presenter);
    }
}
