/*
 * Shows a centered, dialog-style confirmation after a music subscription is bought, hosted in
 * FragmentDialogActivity with the same 312dp width and 32dp margin as the other music alerts. show
 * starts it with an empty argument Bundle, because nothing is read back. Its one button opens Boom
 * through BoomHelper and then finishes the hosting activity.
 */
package sova.x.fragments.money;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.music.utils.BoomHelper;
import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;

import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.app.utils.ActivityUtils;

public class MusicSubscriptionsWasBoughtFragment extends AppKitFragment implements View.OnClickListener {

    public static void show(Context context) {
        // start is given a Context, not an Activity, so this can be called from any context the
        // launcher accepts.
        new FragmentLauncher(MusicSubscriptionsWasBoughtFragment.class,
                new TabletDialogActivity.DialogArgs(FragmentDialogActivity.class)
                        .setWidth(Dimens.dp(312.0F))
                        .setMargin(Dimens.dp(32.0F))
                        .setGravity(Gravity.CENTER)
                        .setBackgroundResource(R.drawable.white_rect_with_2dp_corners),
                new Bundle())
                .start(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_music_subscription_was_bought, container, false);

        // The click listener is set on the whole button container, while the label is a separate
        // child view.
        v.findViewById(R.id.button).setOnClickListener(this);

        TextView button_text = (TextView) v.findViewById(R.id.button_text);

        // Only when Boom is installed is the label replaced; otherwise the text defined in the
        // layout stays.
        if (BoomHelper.isBoomInstalled(inflater.getContext())) {
            button_text.setText(R.string.music_subs_success_4);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // The source is tagged as SUBSCRIPTION before the dialog's activity is closed.
                BoomHelper.openBoom(v.getContext(), BoomHelper.From.SUBSCRIPTION);
                ActivityUtils.findActivity(v.getContext()).finish();
                break;
        }
    }
}
