/*
 * One row of a game card, in one of two modes fixed when it is built: a notifications switch for
 * the bound GameCardFragment's app, or an invite-friends button. Switch changes are debounced
 * through one static Runnable on a main-thread handler. Each change cancels the pending task and
 * schedules a new one 400 ms later, so only the last state of a quick series reaches the API. The
 * app's notificationsEnabled flag changes only when the allow or deny request succeeds.
 */
package sova.x.ui.games;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.api.ApiCallback;
import sova.x.api.apps.AppsAllowNotifications;
import sova.x.api.apps.AppsDenyNotifications;
import sova.x.data.ApiApplication;
import sova.x.fragments.GameCardFragment;
import sova.x.fragments.userlist.SendRequestToGameFragment;
import sova.ui.holder.BaseHolder;

public final class NotifyToggleHolder extends BaseHolder implements UsableRecyclerView.Clickable {

    private final boolean notifyEnabled;
    private final Switch toggle;

    /**
     * Shared by all instances, so a change on one holder cancels a task still pending from
     * another.
     */
    static Runnable pendingNotify;
    static Handler handler = new Handler(Looper.getMainLooper());
    ApiApplication app;

    @Override
    public final void bind(Object item) {
        // Items are GameCardFragments; the app is read again on each bind.
        app = ((GameCardFragment) item).getApp();
        if (notifyEnabled) {
            // If this changes the switch, the listener fires too, but the queued task then finds
            // the state already matches and sends nothing.
            toggle.setChecked(app.notificationsEnabled);
        }
    }

    public NotifyToggleHolder(@NonNull Context context, boolean notifyEnabled) {
        super(R.layout.apps_icon_button, context);

        this.notifyEnabled = notifyEnabled;

        ((TextView) findView(R.id.text)).setText(notifyEnabled ? R.string.sett_notifications : R.string.games_invite_friends);

        toggle = (Switch) findView(R.id.switchWidget);
        toggle.setVisibility(notifyEnabled ? View.VISIBLE : View.GONE);
        if (notifyEnabled) {
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, final boolean enabled) {
                    if (pendingNotify != null) {
                        handler.removeCallbacks(pendingNotify);
                    }

                    pendingNotify = new Runnable() {
                        @Override
                        public final void run() {
                            pendingNotify = null;
                            // Compares with the app's value when the task runs: switching on and
                            // then off within 400 ms leaves only the off task, which matches and
                            // sends nothing.
                            if (enabled == app.notificationsEnabled) {
                                return;
                            }
                            (enabled ? new AppsAllowNotifications(app.id) : new AppsDenyNotifications(app.id))
                                    .setCallback(new ApiCallback((Context) null) {
                                        @Override
                                        public final void onSuccess() {
                                            // Runs only on success, so the stored flag follows the
                                            // server.
                                            app.notificationsEnabled = enabled;
                                        }
                                    })
                                    .exec();
                        }
                    };

                    handler.postDelayed(pendingNotify, 400);
                }
            });
        }
    }

    @Override
    public final void onClick() {
        // In switch mode a tap on the row flips the switch, which goes through the same debounce.
        if (notifyEnabled) {
            if (notifyEnabled) {
                toggle.setChecked(!toggle.isChecked());
            }
        } else {
            final Fragment fragment = (Fragment) getItem();
            int appId = ((GameCardFragment) getItem()).getApp().id;
            final SendRequestToGameFragment.Builder builder = new SendRequestToGameFragment.Builder(appId);
            // Opens a multi-select friend picker with search and allowEmpty(false); its result
            // returns to the fragment under request code 3903.
            builder.multiSelect().withSearch()
                    .allowEmpty(false)
                    .setTitle(fragment.getString(R.string.select_recipient))
                    .startFragmentForResult(fragment, 3903);
        }
    }
}
