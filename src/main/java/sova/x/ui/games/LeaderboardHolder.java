/*
 * Renders one leaderboard row from a LeaderboardItem, showing avatar, name, score text and rank,
 * and opens that player's profile on click. The current user's row gets its own background colour,
 * while other rows are white.
 */
package sova.x.ui.games;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.vk.dto.games.GameLeaderboard;
import com.vk.imageloader.view.VKImageView;
import com.vk.profile.base.BaseProfileFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.auth.AuthSession;
import sova.ui.holder.BaseHolder;

public final class LeaderboardHolder extends BaseHolder implements UsableRecyclerView.Clickable {

    /**
     * A US-locale number format whose grouping separator the static block below changes to a
     * space.
     */
    private static final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    private static final DecimalFormatSymbols decimalSymbols = decimalFormat.getDecimalFormatSymbols();

    private VKImageView image;
    private TextView nameText, pointsText, numberText;

    @Override
    public final void bind(Object item) {
        final LeaderboardItem i = (LeaderboardItem) item;
        if (i.leaderboard.user != null) {
            image.load(i.leaderboard.user.photo);
            nameText.setText(i.leaderboard.user.fullName);
            // isPoints selects the points plural. Otherwise the level plural is used, except
            // that the current user at score 0 gets game_zero_level instead.
            pointsText.setText(i.leaderboard.isPoints ? getQuantityString2(R.plurals.games_points, i.leaderboard.score, new Object[]{i.leaderboard.score}) : i.leaderboard.score == 0 && AuthSession.isCurrentUser(i.leaderboard.userId) ? getString2(R.string.game_zero_level) : getQuantityString2(R.plurals.games_level, i.leaderboard.score, new Object[]{i.leaderboard.score}));
            // The position is shown exactly as stored in the item, with no offset added.
            numberText.setText(String.valueOf(i.position));
        }
        // Checked outside the user block, so the background is set even when user is null.
        if (AuthSession.isCurrentUser(i.leaderboard.userId)) {
            itemView.setBackgroundColor(-1315086);
        } else {
            itemView.setBackgroundColor(Color.WHITE);
        }
    }

    public LeaderboardHolder(@NonNull Context context) {
        super(R.layout.apps_leaderboard_item, context);
        image = (VKImageView) findView(R.id.image);
        nameText = (TextView) findView(R.id.text_name);
        pointsText = (TextView) findView(R.id.text_points);
        numberText = (TextView) findView(R.id.text_number);
    }

    public static final class LeaderboardItem {

        public GameLeaderboard leaderboard;
        public int position;

        public LeaderboardItem(GameLeaderboard gameLeaderboard, int i) {
            leaderboard = gameLeaderboard;
            position = i;
        }
    }

    static {
        // Runs once when the class loads, before any row is bound.
        decimalSymbols.setGroupingSeparator(' ');
        decimalFormat.setDecimalFormatSymbols(decimalSymbols);
    }

    @Override
    public final void onClick() {
        // Uses userId rather than the user object, so it works even when user is null.
        new BaseProfileFragment.ProfileArgs(((LeaderboardItem) getItem()).leaderboard.userId).open(itemView.getContext());
    }

}
