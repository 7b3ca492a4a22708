package sova.x.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.api.apps.GetFromMenu;
import com.vk.core.util.Screen;
import com.vk.imageloader.view.VKImageView;

import java.util.List;

import sova.api.ApiRequest2;
import sova.x.GameCardActivity;
import sova.x.R;
import sova.x.data.ApiApplication;

/**
 * The menu's games screen: the user's games (apps.getFromMenu), one row each with icon, title and
 * description; a row opens the game's card.
 */
public class GamesFragment extends RequestListFragment<ApiApplication, GamesFragment.GameHolder> {

    @Override
    protected int getTitleId() {
        return R.string.games;
    }

    @Override
    protected ApiRequest2<? extends List<? extends ApiApplication>> createRequest() {
        return new GetFromMenu();
    }

    @Override
    protected GameHolder createHolder(ViewGroup parent) {
        return new GameHolder(parent);
    }

    @Override
    protected void bindHolder(GameHolder holder, ApiApplication game) {
        holder.bind(game);
    }

    static final class GameHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final VKImageView icon;
        final TextView title;
        final TextView description;
        ApiApplication app;

        GameHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(72)));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Screen.dp(12), 0, Screen.dp(12), 0);
            icon = new VKImageView(parent.getContext());
            row.addView(icon, new LinearLayout.LayoutParams(Screen.dp(48), Screen.dp(48)));
            LinearLayout texts = new LinearLayout(parent.getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(Screen.dp(12), 0, 0, 0);
            title = new TextView(parent.getContext());
            description = new TextView(parent.getContext());
            description.setMaxLines(2);
            texts.addView(title);
            texts.addView(description);
            row.addView(texts);
            row.setOnClickListener(this);
        }

        void bind(ApiApplication app) {
            this.app = app;
            title.setText(app.title);
            description.setText(app.description);
            if (app.icon != null && !app.icon.isEmpty()) {
                icon.load(app.icon.findClosestByWidth(Screen.dp(48)).getUrl());
            }
        }

        @Override
        public void onClick(View v) {
            if (app != null) {
                GameCardActivity.open(v.getContext(), "games", "catalog", app);
            }
        }
    }
}
