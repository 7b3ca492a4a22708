/*
 * Receives game leaderboard data for one app, stores the player's score (val$res) in it and shows
 * it in a GameLeaderboardDialog whose listener is the owning HtmlGameFragment. An empty
 * leaderboard list, a detached fragment or an API error all end in onLeaderboardResult("fail").
 */
package sova.x.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import sova.api.ApiCallback2;
import sova.api.ApiRequest2.ApiError;
import sova.x.api.apps.AppsGetGameLeaderboard;
import sova.app.utils.L;

final class LeaderboardCallback extends ApiCallback2 {
    final int appId;
    final HtmlGameFragment this$0;
    final int val$res;

    LeaderboardCallback(HtmlGameFragment htmlGameFragment, Context context, int i, int i2) {
        super(context);
        this.this$0 = htmlGameFragment;
        this.val$res = i;
        this.appId = i2;
    }

    @Override
    public final void onResult(Object result) {
        AppsGetGameLeaderboard.LeaderboardData leaderboard = (AppsGetGameLeaderboard.LeaderboardData) result;
        // The fragment is checked here because the dialog needs its activity's fragment manager.
        if (leaderboard.leaderboards.size() <= 0 || this.this$0.getActivity() == null) {
            L.d(HtmlGameFragment.TAG, "No data for leaderboard appId = " + this.appId);
            this.this$0.onLeaderboardResult("fail");
            return;
        }
        leaderboard.score = this.val$res;
        Bundle args = new Bundle();
        args.putParcelable("leaderboard_data", leaderboard);
        GameLeaderboardDialog dlg = new GameLeaderboardDialog();
        dlg.setArguments(args);
        dlg.listener = this.this$0;
        // The dialog is added with an empty tag.
        dlg.show(((FragmentActivity) this.this$0.getActivity()).getSupportFragmentManager(), "");
    }

    @Override
    public final void onError(ApiError error) {
        // The base handling runs first, then the game is told the request failed.
        super.onError(error);
        this.this$0.onLeaderboardResult("fail");
    }
}
