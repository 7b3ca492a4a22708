/*
 * Image button that opens the live video options sheet and sends its choices to a presenter. A
 * click only asks the presenter to refresh its state, and the presenter then calls showMenu, which
 * builds the sheet from its current flags. Each item id chosen on the sheet maps to a single
 * presenter action. setPresenter must be called before the first click.
 */
package sova.x.live.views.actions;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import com.vk.core.util.ContextUtils;
import com.vk.video.menu.LiveVideoMenu;
import com.vk.video.menu.VideoActionSheet;

import sova.x.R;

public final class LiveVideoMenuButton extends AppCompatImageButton implements VideoActionSheet.ActionListener, VideoActionSheet.DialogListener, LiveVideoActions.HighlightButtonContract {
    private LiveVideoActions.LiveVideoActionsPresenter presenter;
    /**
     * At most one sheet is held at a time: showMenu replaces it and onDismiss forgets it.
     */
    private VideoActionSheet menuDialog;

    public LiveVideoMenuButton(Context context) {
        this(context, null);
    }

    private LiveVideoMenuButton(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    private LiveVideoMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        setBackgroundColor(Color.TRANSPARENT);
        setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_live_more));
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The menu does not open here; refreshState loads fresh flags and then calls
                // showMenu back on this view.
                presenter.refreshState();
            }
        });
    }

    public final LiveVideoActions.LiveVideoActionsPresenter getPresenter() {
        return presenter;
    }

    @Override
    public final void setPresenter(LiveVideoActions.LiveVideoActionsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void destroy() {
        // The presenter's requests are disposed first, then the sheet is dismissed while allowing
        // state loss, because this can run after the activity has saved its state.
        if (presenter != null) {
            presenter.onDestroy();
        }

        if (menuDialog != null) {
            menuDialog.dismissAllowingStateLoss();
            menuDialog = null;
        }
    }

    @Override
    public final void start() {
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public final void stop() {
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public final void showMenu() {
        // A sheet still open from an earlier refresh is closed so that repeated clicks never stack
        // two sheets.
        if (menuDialog != null) {
            menuDialog.dismissAllowingStateLoss();
            menuDialog = null;
        }
        // Shown under a fixed tag with this button as both listeners; the host activity has to be
        // an AppCompatActivity for the cast to succeed.
        menuDialog = new LiveVideoMenu(getContext(), presenter.isOwnVideo(), presenter.isInMyVideos(), presenter.isUserBlocked(), presenter.isLiveEnabled(), presenter.canHide(), presenter.areNotificationsBlocked())
                .show((AppCompatActivity) ContextUtils.findActivityOrNull(getContext()), "menu_live_video_options", this, this);
    }

    @Override
    public final void onAction(int id) {
        // Both notification items call blockNotifications, with opposite flags, and unknown ids
        // are ignored.
        switch (id) {
            case R.id.live_video_add_ban:
                presenter.hideUser();
                break;
            case R.id.live_video_block_notifications:
                presenter.blockNotifications(true);
                break;
            case R.id.live_video_copy:
                presenter.copyLink();
                break;
            case R.id.live_video_remove_ban:
                presenter.unhideUser();
                break;
            case R.id.live_video_remove_from_my_videos:
                presenter.removeVideo();
                break;
            case R.id.live_video_report:
                presenter.report();
                break;
            case R.id.live_video_repost:
                presenter.share();
                break;
            case R.id.live_video_save_to_my_videos:
                presenter.addVideo();
                break;
            case R.id.live_video_unblock_notifications:
                presenter.blockNotifications(false);
                break;
        }
    }

    public final void setStatus(int statusID) {
    }

    @Override
    public final void onDismiss(String tag) {
        // Forgetting the closed sheet stops showMenu and destroy from dismissing it a second time.
        menuDialog = null;
    }

    @Override
    public final void onShow(String tag) {
    }
}
