/*
 * Opens the debug settings screen whenever this receiver gets a broadcast, without looking at the
 * intent's action.
 */
package sova.x;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vk.navigation.FragmentLauncher;

import sova.x.fragments.SettingsDebugFragment;

public class DebugBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent = new FragmentLauncher(SettingsDebugFragment.class).createIntent(context);
        // A receiver's context is not an activity, so the launch needs NEW_TASK.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

}
