/*
 * A Robolectric test that builds leaderboard data by hand, with no server, and passes it as a
 * parcelable argument to GameLeaderboardDialog. The dialog is shown in a themed FragmentActivity,
 * and the test then creates and binds adapter rows directly through bind and reads their texts
 * with text. The signed-in user id is set to match one of the players. That way the data holds
 * both the current user and other players.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;
import com.vk.dto.common.Image;
import com.vk.dto.common.ImageSize;
import com.vk.dto.games.GameLeaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.api.apps.AppsGetGameLeaderboard;
import sova.x.auth.AuthSession;
import sova.x.data.ApiApplication;

/** The leaderboard sheet lists the game with the player's result, one row a player, and the invite row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameLeaderboardDialogTest {

    @Test
    public void listsThePlayersUnderTheGameAndTheResult() {
        // The session's user id 7 equals the userId of the second row built below, so one
        // leaderboard entry is the signed-in player.
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        AuthSession.setSettings(new AuthSettings().setUserId(7).setAccessToken("tok"));
        AppsGetGameLeaderboard.LeaderboardData data = new AppsGetGameLeaderboard.LeaderboardData();
        data.app = new ApiApplication();
        data.app.title = "Owls";
        data.app.leaderboardType = 2;
        data.app.icon = new Image(Collections.singletonList(new ImageSize("http://icon", 75, 75)));
        data.score = 1500;
        // Builds four rows with places 1 to 4 and scores 9, 8, 7 and 6 (10 − i). Row 2 gets user
        // id 7 and the others get 101, 103 and 104.
        for (int i = 1; i <= 4; i++) {
            GameLeaderboard row = new GameLeaderboard();
            row.userId = i == 2 ? 7 : 100 + i;
            row.user = new UserProfile();
            row.user.fullName = "Player " + i;
            row.place = i;
            row.score = 10 - i;
            row.isPoints = true;
            data.leaderboards.add(row);
        }
        Bundle args = new Bundle();
        args.putParcelable("leaderboard_data", data);
        GameLeaderboardDialog dialog = new GameLeaderboardDialog();
        dialog.setArguments(args);

        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set on the activity before setup() so it is already in place when the
        // activity is created.
        c.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = c.setup().get();
        dialog.show(activity.getSupportFragmentManager(), "");
        // Runs the commit queued by show() at once so the dialog and its views exist before the
        // looper is drained and the list is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        RecyclerView list = sova.x.TestViews.findList(dialog.getDialog().getWindow().getDecorView());
        RecyclerView.Adapter adapter = list.getAdapter();
        // 6 = one game header + four players + one invite row.
        assertEquals(6, adapter.getItemCount());
        // The header shows the score 1500 written with a space between thousands.
        assertEquals("You got 1 500 points", text(bind(list, adapter, 0), R.id.tv_subtitle));
        View first = bind(list, adapter, 1);
        assertEquals("Player 1", text(first, R.id.text_name));
        // Player 1 has place 1 and score 10 − 1 = 9.
        assertEquals("9 points", text(first, R.id.text_points));
        // The place image is expected to show for the first-place row.
        assertEquals(View.VISIBLE, first.findViewById(R.id.image_place).getVisibility());
        // Position 5 is the last row, past the four players at positions 1 to 4.
        assertEquals(activity.getString(R.string.games_invite_friends), text(bind(list, adapter, 5), R.id.text_name));
    }

    /**
     * Makes a fresh holder of the view type at that position and binds it, so any position can be
     * checked without the RecyclerView laying it out.
     */
    private static View bind(RecyclerView list, RecyclerView.Adapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * The view with the given id must be a TextView, or the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
