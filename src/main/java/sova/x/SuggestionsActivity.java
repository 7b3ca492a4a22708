/*
 * Runs a two-step screen that shows friend recommendations and then recommended pages, or only the
 * pages when started with the "groups" extra set to true. The mode field holds the index of the
 * page on screen, 0 for friends and 1 for pages. marqueeActionBarTitles flips mode, swaps the
 * fragment and animates the toolbar background to that index. The toolbar's next button moves from
 * friends to pages, or on the pages step broadcasts a feed reload and returns RESULT_OK. Each step
 * clears its own account flag bit, both locally and through a server request, and every exit
 * passes through finish.
 */
package sova.x;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.vk.friends.recommendations.FriendsRecommendationsFragment;
import com.vk.navigation.FragmentsLogic;

import sova.x.api.account.AccountFlagsRequest;
import sova.x.auth.AuthSession;
import sova.x.data.Friends;
import sova.x.data.Groups;
import sova.x.fragments.SuggestionsRecommendationsFragment;
import sova.x.ui.ToolbarDrawable;
import sova.x.ui.ToolbarViews;

@Deprecated
public class SuggestionsActivity extends VKFragmentActivity {

    /**
     * Index of the page on screen; onCreate first sets it to the opposite value so that the toggle
     * lands on the right page.
     */
    private int mode = 0;
    private ToolbarDrawable actionBarDrawable;
    private View doneButton;
    /**
     * Created on first use and kept, so going back from pages to friends reuses the same instance.
     */
    private FriendsRecommendationsFragment friendsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_activity);
        findViewById(R.id.fragment_wrapper).setBackgroundColor(Color.WHITE);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Wraps the toolbar's own background, which has to be read here before the action bar
        // background is replaced with this drawable below.
        actionBarDrawable = new ToolbarDrawable(toolbar.getBackground()) {
            @Override
            public final void invalidateSelf() {
                super.invalidateSelf();

                // Also redraws the toolbar view whenever the drawable invalidates, such as during
                // a page animation; this is skipped if the view is not found.
                View view = ToolbarViews.getToolbarView(SuggestionsActivity.this);
                if (view == null) {
                    return;
                }
                view.postInvalidate();
            }
        };
        setSupportActionBar(toolbar);

        doneButton = View.inflate(this, R.layout.ab_done_right, null);
        ((TextView) doneButton.findViewById(R.id.ab_done_text)).setText(R.string.welcome_next);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mode 0 means the friends step is shown, so the button moves on to pages;
                // otherwise it completes the flow.
                if (mode == 0) {
                    marqueeActionBarTitles();
                    // Clear the corresponding account flag and sync it with the server
                    int flags = AuthSession.getCurrent().getFlags();
                    // Clears the bit with value 1, e.g. flags 3 becomes 2.
                    flags = (flags & ~1);
                    AuthSession.edit().setFlags(flags).commit();
                    new AccountFlagsRequest(flags).execute();
                } else {
                    Intent intent = new Intent("com.vkontakte.android.RELOAD_FEED");
                    sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
                    int flags = AuthSession.getCurrent().getFlags();
                    // Clears the bit with value 2, e.g. flags 2 becomes 0 once both steps are
                    // done.
                    flags = (flags & ~2);
                    AuthSession.edit().setFlags(flags).commit();
                    new AccountFlagsRequest(flags).execute();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // Starts at page 0; the toggle at the end of onCreate animates to page 1 when the screen
        // starts on pages.
        actionBarDrawable.setPageCount(2);
        actionBarDrawable.setPage(0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(actionBarDrawable);
        }

        // true gives 0, which the toggle turns into 1 (pages); false gives 1, which becomes 0
        // (friends).
        mode = getIntent().getBooleanExtra("groups", false) ? 0 : 1;
        marqueeActionBarTitles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(R.string.send);
        // With the button as the action view, its own click listener handles taps.
        item.setActionView(doneButton);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void finish() {
        // Reloads friend and group data on every close, whether the result is OK or canceled.
        Friends.reload(true);
        Groups.reload(true);
        super.finish();
    }

    // Switches between the recommended pages and the friend recommendations screens
    private void marqueeActionBarTitles() {
        if (mode == 0) {
            mode = 1;
            FragmentsLogic.Companion.getDefaultLogic().replaceFragment(this, SuggestionsRecommendationsFragment.class, null);
            setTitle(R.string.recommended_pages);
            if (getSupportActionBar() != null) {
                // The up arrow appears only when there is a friends step to go back to.
                if (!getIntent().getBooleanExtra("groups", false)) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                }
            }
        } else if (mode == 1) {
            mode = 0;
            if (friendsFragment == null) {
                friendsFragment = (FriendsRecommendationsFragment) new FriendsRecommendationsFragment.HideToolbarBuilder().withHiddenToolbar().createFragment();
            }
            getFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, friendsFragment).commit();
            setTitle(R.string.find_friends);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
        // The page index equals the new mode, so the toolbar background follows the screen shown.
        actionBarDrawable.animateToPage(mode);
    }

    @Override
    public void onBackPressed() {
        // Back from pages returns to friends only when the flow began there; in every other case
        // it cancels.
        if (mode == 1 && !getIntent().getBooleanExtra("groups", false)) {
            marqueeActionBarTitles();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
