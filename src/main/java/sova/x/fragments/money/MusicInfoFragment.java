/*
 * Shows a centered, dialog-style music alert of one of two kinds: type 0 tells the user that
 * playback was paused, and type 1 marks an exclusive track. The static show methods pack the
 * title, text and icon resources, the type and a track id into a Bundle and launch this fragment
 * inside FragmentDialogActivity. onCreateView reads those values back, logs a MusicStats event for
 * the type and fills the layout. The static visible flag is set in onResume and cleared in
 * onPause; showAlert checks it so that only one alert is shown at a time. The "more" button opens
 * the purchase screen that matches the type, then closes the dialog.
 */
package sova.x.fragments.money;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;
import com.vk.music.stats.MusicStats;
import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;

import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.ViewUtils;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.PlaybackInfo;
import sova.app.utils.ActivityUtils;

public class MusicInfoFragment extends AppKitFragment implements View.OnClickListener {

    // Set while an instance is resumed; prevents stacking duplicate alerts
    private static boolean visible = false;

    @Override
    public void onResume() {
        super.onResume();
        // If another instance is already resumed, this one finishes its own hosting activity and
        // leaves the flag set for the first instance.
        if (visible)
            ActivityUtils.findActivity(getContext()).finish();
        else
            visible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag on pause lets the next showAlert call launch a new alert.
        visible = false;
    }

    public static void showPausedAlert(Context ctx, Activity parent) {
        // Type 0 passes an empty track id because the background-popup stat in onCreateView does
        // not use one.
        showAlert(ctx, parent, R.string.music_pause_alert_title, R.string.music_pause_alert_text, R.drawable.ic_pensive_face_80, 0, "");
    }

    public static void showTrackAlert(Context ctx, Activity parent, MusicTrack musicTrack) {
        showExclusiveAlert(ctx, parent, musicTrack.getTrackId());
    }

    public static void showPlayerAlert(Context ctx, Activity parent, PlaybackInfo playerLastState) {
        // The track id from the player state is turned into a String so both entry points share
        // the same exclusive-alert path.
        showExclusiveAlert(ctx, parent, String.valueOf(playerLastState.getTrack().getTrackId()));
    }

    private static void showExclusiveAlert(Context ctx, Activity parent, String trackId) {
        // Type 1 carries the track id so that onCreateView can pass it to the exclusive-popup
        // stat.
        showAlert(ctx, parent, R.string.music_exuclusive_alert_title, R.string.music_exuclusive_alert_text, R.drawable.ic_promo_library, 1, trackId);
    }

    private static void showAlert(Context ctx, Activity parent,
                                  @StringRes int title_res,
                                  @StringRes int text_res,
                                  @DrawableRes int icon_res,
                                  int type, String trackId) {
        // These keys must match the ones read back by getArgInt and onCreateView; a mismatch falls
        // back to the paused-alert defaults.
        Bundle args = new Bundle();
        args.putInt("title_res", title_res);
        args.putInt("text_res", text_res);
        args.putInt("icon_res", icon_res);
        args.putInt("type", type);
        args.putString("track_id", trackId);
        FragmentLauncher l = new FragmentLauncher(MusicInfoFragment.class,
                new TabletDialogActivity.DialogArgs(FragmentDialogActivity.class)
                        .setWidth(Dimens.dp(312.0F))
                        .setMargin(Dimens.dp(32.0F))
                        .setGravity(Gravity.CENTER)
                        .setBackgroundResource(R.drawable.white_rect_with_2dp_corners),
                args);
        // The launcher is built before this check but is dropped when an alert is already resumed.
        // Two calls made before the first alert resumes can both launch, and the later one then
        // finishes itself in onResume.
        if (visible) return;
        // An Activity parent starts the dialog directly. Otherwise a plain Context needs
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from outside
        // an activity. setFlags replaces any flags the intent already has.
        if (parent != null) {
            l.start(parent);
        } else {
            Intent i = l.createIntent(ctx);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

    /**
     * Returns defaultValue when the fragment has no arguments or the key is missing. For example,
     * getArgInt("type", 0) with no arguments gives 0, so the fragment behaves as the paused alert.
     */
    private int getArgInt(String key, int defaultValue) {
        Bundle args = getArguments();
        if (args == null) return defaultValue;
        return args.getInt(key, defaultValue);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_music_was_paused, container, false);
        // A type value other than 0 or 1 logs no stat, but the alert still renders.
        switch (getArgInt("type", 0)) {
            case 0:
                MusicStats.showBackgroundPopup(false);
                break;
            case 1:
                Bundle args = getArguments();
                // Falls back to an empty id when there are no arguments or no track_id entry.
                MusicStats.showExclusivePopup(args == null ? "" : args.getString("track_id", ""), false);
                break;
        }


        ((TextView) v.findViewById(R.id.title)).setText(getArgInt("title_res", R.string.music_pause_alert_title));
        ((TextView) v.findViewById(R.id.text)).setText(getArgInt("text_res", R.string.music_pause_alert_text));
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(getArgInt("icon_res", R.drawable.ic_pensive_face_80));

        v.findViewById(R.id.close_btn).setOnClickListener(this);

        // The close icon is drawn as a background tinted with the gray color, not as a plain
        // image.
        View btn_img = v.findViewById(R.id.close_btn_img);
        Drawable d = ViewUtils.getDrawable(inflater.getContext(), R.drawable.ic_cancel);
        int c = inflater.getContext().getResources().getColor(R.color.gray);
        btn_img.setBackground(new TintedDrawable(d, c));

        v.findViewById(R.id.button_more).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_more:
                // The type picks which purchase screen opens. Any other type opens none, but the
                // dialog still closes below.
                switch (getArgInt("type", 0)) {
                    case 0:
                        BuyMusicSubscriptionFragment.showBackgroundPurchase(v.getContext());
                        break;
                    case 1:
                        BuyMusicSubscriptionFragment.showRestrictedPurchase(v.getContext());
                        break;
                }
                // The host activity is finished after the purchase screen is launched, so the
                // alert does not stay behind it.
                ActivityUtils.findActivity(v.getContext()).finish();
                break;
            case R.id.close_btn:
                ActivityUtils.findActivity(v.getContext()).finish();
                break;
        }

    }
}
