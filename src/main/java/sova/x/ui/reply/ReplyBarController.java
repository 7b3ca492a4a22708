/*
 * Controls a bar with two clickable labels, reply-to and from. The bar starts hidden while the
 * constructor loads groups, and it shows the community sender label only if the loaded groups
 * contain the owner (with checkMembership) or are non-empty (without it). The two names and the
 * fromCommunity flag are combined in updateViews, which rebuilds both labels, caps the reply label
 * width, sets visibility and reports it to the listener. Every layout change posts a new width
 * check, since the cap depends on the measured root width.
 */
package sova.x.ui.reply;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;

import com.vk.core.ui.Font;
import com.vk.sharing.target.GroupsCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.brasavel.appkit.utils.Views;

import sova.x.R;
import sova.api.ApiRequest2;
import sova.api.Group;
import sova.api.ResultListener;
import sova.x.data.Groups;
import sova.x.ui.TextView;
import sova.app.utils.L;

public final class ReplyBarController {
    private View rootView;
    private int ownerId;
    private boolean checkMembership;
    private TextView replyToView;
    private TextView fromView;
    private String replyToName = "";
    private String fromName = "";
    private boolean fromCommunity = false;
    private ReplyBarController.ReplyBarListener listener;

    public ReplyBarController(View v, int owner, boolean checkMembership, ReplyBarController.ReplyBarListener listener) {
        rootView = v;
        ownerId = owner;
        this.checkMembership = checkMembership;
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                L.info("ReplyBarController", "onLayoutChange");
                // Posting runs the width check after the current layout pass, when the new width
                // is known.
                rootView.post(new Runnable() {
                    @Override
                    public final void run() {
                        updateMaxWidth();
                    }
                });
            }
        });
        this.listener = listener;
        replyToView = (TextView) v.findViewById(R.id.to);
        fromView = (TextView) v.findViewById(R.id.from);
        replyToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Clearing first lets updateViews hide the label, and perhaps the bar, before the
                // listener reacts.
                ReplyBarController.this.setReplyTo("");
                listener.onReplyToClicked();
            }
        });
        fromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                listener.onFromClicked();
            }
        });

        v.setVisibility(View.GONE);

        if (checkMembership) {
            // Scans the whole list and keeps the last group whose id equals the negated ownerId,
            // so owner -123 matches group 123; no match or a failure hides the bar and reports
            // GONE.
            Groups.load(2, new Groups.GroupsCallback() {
                @Override
                public final void onLoaded(@NonNull List<Group> list) {
                    Group g = null;
                    Iterator<Group> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Group group = iterator.next();
                        if (group.id == -ReplyBarController.this.ownerId) {
                            g = group;
                        }
                    }
                    if (g == null) {
                        ReplyBarController.this.rootView.setVisibility(View.GONE);
                        ReplyBarController.this.listener.onVisibilityChanged(View.GONE);
                    } else {
                        ReplyBarController.this.showAsCommunity();
                    }
                }

                @Override
                public final void onFailed() {
                    ReplyBarController.this.rootView.setVisibility(View.GONE);
                    ReplyBarController.this.listener.onVisibilityChanged(View.GONE);
                }
            });
        } else {
            GroupsCache.getInstance().loadGroups(new ResultListener() {
                @Override
                public final void onResult(Object obj) {
                    // Any non-empty list is enough here; an empty list or an error hides the bar
                    // and reports GONE.
                    if (((ArrayList) obj).size() == 0) {
                        ReplyBarController.this.rootView.setVisibility(View.GONE);
                        ReplyBarController.this.listener.onVisibilityChanged(View.GONE);
                    } else {
                        ReplyBarController.this.showAsCommunity();
                    }
                }

                @Override
                public final void onError(ApiRequest2.ApiError b1) {
                    ReplyBarController.this.rootView.setVisibility(View.GONE);
                    ReplyBarController.this.listener.onVisibilityChanged(View.GONE);
                }
            });
        }
    }

    /**
     * With fromCommunity set, the from label is built without the group icon.
     */
    public final void showAsCommunity() {
        fromName = rootView.getResources().getString(R.string.community_comments_from_your_name);
        fromCommunity = true;
        updateViews();
    }

    public final void setReplyTo(String str) {
        replyToName = str == null ? "" : str;
        updateViews();
    }

    /**
     * Clearing fromCommunity makes the next from label carry the group icon.
     */
    public final void setFrom(String str) {
        fromName = str == null ? "" : str;
        fromCommunity = false;
        updateViews();
    }

    private void updateViews() {
        boolean visible = false;
        if (!replyToName.isEmpty()) {
            replyToView.setText(buildLabel(R.string.community_comments_reply_to_frm, replyToName, false));
        } else {
            replyToView.setText("");
        }
        if (!fromName.isEmpty()) {
            fromView.setText(buildLabel(R.string.community_comments_from_frm, fromName, !fromCommunity));
        } else {
            fromView.setText("");
        }

        // The bar shows when either label has text; the listener is told on every call, even if
        // visibility did not change.
        visible = (replyToView.getText().length() > 0 || fromView.getText().length() > 0) ? true : false;
        updateMaxWidth();
        Views.setVisibility(rootView, visible ? View.VISIBLE : View.GONE);
        listener.onVisibilityChanged(visible ? View.VISIBLE : View.GONE);
    }

    private void updateMaxWidth() {
        int currentWidth = replyToView.getMaxWidth();
        if (replyToView.getText().length() > 0 && fromView.getText().length() > 0) {
            if (rootView.getWidth() > 0) {
                // With both labels shown, the reply label is capped at 65% of the root width, so
                // 400 gives 260. A zero width means the root is not measured yet, and the layout
                // listener will run this again. With one label or none, the cap is lifted.
                int width = (int) (rootView.getWidth() * 0.65);
                if (width != currentWidth) {
                    replyToView.setMaxWidth(width);
                }
            }
        } else if (Integer.MAX_VALUE != currentWidth) {
            replyToView.setMaxWidth(Integer.MAX_VALUE);
        }
    }

    private SpannableStringBuilder buildLabel(int labelId, String nameStr, boolean realLabel) {
        String format = rootView.getContext().getResources().getString(labelId);
        int start = format.indexOf("%s");
        String name = String.format(format, nameStr);
        // i is the name's end, assuming the format holds one %s and no other conversions. Example:
        // format "To %s" with "Ann" gives start 3, lengths 6 and 5, i = 3 + 2 + 1 = 6.
        int i = start + 2 + (name.length() - format.length());
        SpannableStringBuilder label = new SpannableStringBuilder(name);
        label.setSpan(new Font.FontSpan(Font.Medium, 0xff5181b8), start, i, 0);
        if (realLabel) {
            // Placeholder character replaced by the group icon span
            label.insert(start, "A ");
            Drawable drawable = rootView.getContext().getResources().getDrawable(R.drawable.ic_comment_group_16);
            // Sized to its intrinsic bounds; ImageSpan's 0 aligns it to the line bottom, and the
            // space after the replaced character separates the icon from the name.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, 0);
            label.setSpan(imageSpan, start, start + 1, 0);
        }
        return label;
    }


    /**
     * Receives visibility reports and label clicks; onReplyToClicked arrives after the reply name
     * has been cleared.
     */
    public interface ReplyBarListener {
        void onVisibilityChanged(int visibility);

        void onReplyToClicked();

        void onFromClicked();
    }
}
