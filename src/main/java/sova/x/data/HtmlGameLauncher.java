package sova.x.data;

import android.content.Context;
import android.os.Bundle;

import com.vk.navigation.FragmentLauncher;

import sova.x.fragments.HtmlGameFragment;

/**
 * Opens an HTML game (HtmlGameFragment) on its view url.
 */
public class HtmlGameLauncher {

    /**
     * args: extra arguments for the game screen (may be null); redirectUrl: the url that closes the
     * game with its result; referrer/source: where the launch came from.
     */
    public static void launch(Context context, Bundle args, String viewUrl, String redirectUrl, String title, int appId, int groupId, String referrer, String source) {
        Bundle b = args != null ? new Bundle(args) : new Bundle();
        b.putString("url", viewUrl);
        b.putString("redirect_url", redirectUrl);
        b.putString("title", title);
        b.putInt("app_id", appId);
        b.putInt("group_id", groupId);
        b.putString("ref", referrer);
        b.putString("source", source);
        new FragmentLauncher(HtmlGameFragment.class, b).startNow(context);
    }
}
