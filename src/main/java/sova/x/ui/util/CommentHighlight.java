/*
 * Briefly highlights a view by giving it a two-colour cross-fading background. The view's padding
 * is captured before the swap and put back afterwards. After 2000 ms a 400 ms fade runs. The
 * pending Runnable is kept in a view tag so that a repeated call cancels the earlier one and
 * restarts the wait.
 */
package sova.x.ui.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import sova.x.R;

public final class CommentHighlight {
    public static void highlight(final View view) {
        // The padding is captured here because replacing the background drawable can change the
        // view's padding.
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        final TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                new ColorDrawable(0xfff0f5fc), new ColorDrawable(0x8fa9c7)
        });
        view.setBackgroundDrawable(transition);
        view.setPadding(left, top, right, bottom);
        view.invalidate();
        transition.setCrossFadeEnabled(true);
        // Cancels a fade that is still waiting from an earlier call on the same view.
        if (view.getTag(R.id.tag_comment_highlight) != null) {
            view.removeCallbacks((Runnable) view.getTag(R.id.tag_comment_highlight));
        }
        Runnable action = new Runnable() {
            @Override
            public final void run() {
                // Clearing the tag after the fade starts means a later call has nothing to cancel.
                transition.startTransition(400);
                view.setTag(R.id.tag_comment_highlight, null);
            }
        };
        view.setTag(R.id.tag_comment_highlight, action);
        view.postDelayed(action, 2000);
    }
}
