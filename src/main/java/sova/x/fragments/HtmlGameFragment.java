package sova.x.fragments;

import android.os.Bundle;

/**
 * An HTML game of the catalog: its page (argument "url") in the in-app web view, links kept inside
 * the view and no page menu. HtmlGameLauncher opens it; HeadsetManager keeps the music suggestion
 * away while it shows.
 */
public class HtmlGameFragment extends WebViewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getArguments().putBoolean("in_app", true);
        getArguments().putBoolean("hide_menu", true);
        super.onCreate(savedInstanceState);
    }
}
