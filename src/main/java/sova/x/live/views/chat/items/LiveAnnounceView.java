/*
 * Chat row for an announcement event: it shows the author's picture and the text, and a tap opens
 * a dialog whose single item opens the author's profile through the chat presenter. setModel binds
 * the event and setPresenter supplies a weakly held presenter, and both must be set before a tap.
 * dismiss closes any dialog the row has open.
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

public final class LiveAnnounceView extends FrameLayout implements DismissableView {
    private final VKCircleImageView userPic;
    private final LinkedTextView announceText;
    private AlertDialog dialog;
    /**
     * Held weakly so the row does not keep the presenter alive; once the reference is cleared, the
     * dialog item does nothing.
     */
    private WeakReference<ChatPresenter> presenter;
    /**
     * Read when an item is picked, so the dialog acts on whichever event is bound at that moment.
     */
    LiveEventModel event;

    public LiveAnnounceView(Context context) {
        this(context, null);
    }

    private LiveAnnounceView(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    private LiveAnnounceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.live_chat_announce, this, true);
        announceText = (LinkedTextView) findViewById(R.id.liveAnnounceText);
        userPic = (VKCircleImageView) findViewById(R.id.liveAnnounceUserPic);

        // Sized as a wrap-content list item, with 12dp side padding and 6dp vertical padding.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(Density.dp(12.0f), Density.dp(6.0f), Density.dp(12.0f), Density.dp(6.0f));
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_live_comment_ripple));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Parallel lists: the dialog reports the picked index and actions maps that index
                // back to a key, so entries must be added to both lists in the same order.
                ArrayList<String> labels = new ArrayList<>();
                final ArrayList<String> actions = new ArrayList<>();

                // Resolved once per tap, so the dialog keeps using this instance even if the weak
                // reference clears later.
                final ChatPresenter chatPresenter = presenter.get();
                labels.add(getContext().getString(R.string.live_announce_menu_goto_profile));
                actions.add("profile");

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                dialog = new AlertDialogs.AlertDialogBuilder(getContext())
                        .setItems(labels.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (chatPresenter != null) {
                                    switch (actions.get(which)) {
                                        case "profile":
                                            chatPresenter.showProfile(event.userId);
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
        // The user's photo is used when both user and group are present; with neither, the
        // previous picture stays.
        if (event.user != null) {
            userPic.load(event.user.photo);
        } else if (event.group != null) {
            userPic.load(event.group.photo);
        }
        announceText.setText(event.text);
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
