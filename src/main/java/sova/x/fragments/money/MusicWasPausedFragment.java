/*
 * Shows the music-was-paused dialog without any arguments. It inflates the same layout as
 * MusicInfoFragment's paused alert and keeps the texts and icon the layout defines. The static
 * active flag is true between this fragment's onCreate and onDestroy. The "more" button always
 * opens the background purchase screen and closes the host activity, and the close button only
 * closes it.
 */
package sova.x.fragments.money;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.drawable.TintedDrawable;

import me.brasavel.appkit.fragments.AppKitFragment;

import sova.x.R;
import sova.x.ViewUtils;
import sova.app.utils.ActivityUtils;

public class MusicWasPausedFragment extends AppKitFragment implements View.OnClickListener {

    private static boolean active = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is static, so it is shared by every instance and reflects the most recent
        // create or destroy.
        active = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_music_was_paused, container, false);
        v.findViewById(R.id.close_btn).setOnClickListener(this);

        // The close icon is tinted gray the same way as in MusicInfoFragment, because it uses the
        // same layout.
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
                // Unlike MusicInfoFragment, there is no type to check, so this always opens the
                // background-purchase flow.
                BuyMusicSubscriptionFragment.showBackgroundPurchase(v.getContext());
                ActivityUtils.findActivity(v.getContext()).finish();

                break;
            case R.id.close_btn:
                ActivityUtils.findActivity(v.getContext()).finish();
                break;
        }

    }
}
