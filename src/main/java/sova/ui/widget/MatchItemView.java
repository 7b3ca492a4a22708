/*
 * Shows one match row: team names, either both scores or a placeholder, game and team icons, and a
 * live-stream icon or state text, with an optional link on the whole row. bind fills everything
 * from a Match and sets visibility from its data. setVisibilityFlags then applies choices made for
 * the whole list, such as a shared score-column width, and measureScoreWidth reports the width
 * that choice is based on. Because setVisibilityFlags can only hide icons, it has to run after
 * bind on each refresh.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.common.links.LinkRouter;
import com.vk.dto.common.ImageSize;
import com.vk.imageloader.view.VKImageView;

import sova.x.Density;
import sova.x.R;
import sova.x.api.widget.Match;
import sova.x.api.widget.Team;
import sova.app.utils.LinkOpener;

public final class MatchItemView extends LinearLayout {
    private static final int ICON_SIZE = Density.dp(24.0F);
    private final VKImageView teamIconA;
    private final VKImageView teamIconB;
    private final VKImageView gameIcon;
    private final TextView teamScoreA;
    private final TextView teamScoreB;
    private final TextView scoreNone;
    private final TextView teamNameA;
    private final TextView teamNameB;
    private final TextView state;
    private final View scoreView;
    private final View teamIcons;
    private final View separator;
    private final View liveIcon;

    public MatchItemView(Context context) {
        this(context, (AttributeSet)null);
    }

    private MatchItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, (AttributeSet)null, 0);
    }

    private MatchItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, 0);
        View v = inflate(this.getContext(), R.layout.profile_widget_matches_item, this);
        this.teamIconA = v.findViewById(R.id.team_icon_a);
        this.teamIconB = v.findViewById(R.id.team_icon_b);
        this.gameIcon = v.findViewById(R.id.game_icon);
        this.teamScoreA = v.findViewById(R.id.team_score_a);
        this.teamScoreB = v.findViewById(R.id.team_score_b);
        this.scoreNone = v.findViewById(R.id.score_none);
        this.teamNameA = v.findViewById(R.id.team_name_a);
        this.teamNameB = v.findViewById(R.id.team_name_b);
        this.state = v.findViewById(R.id.state);
        this.scoreView = v.findViewById(R.id.score_view);
        this.teamIcons = v.findViewById(R.id.team_icons);
        this.separator = v.findViewById(R.id.separator);
        this.liveIcon = v.findViewById(R.id.live_icon);
    }

    public final void bind(final Match match) {
        Team teamA = match.getTeamA();
        Team teamB = match.getTeamB();
        Match.Score score = match.getScore();
        this.teamNameA.setText(teamA.getName());
        this.teamNameB.setText(teamB.getName());
        boolean hasScore = score.hasValue();
        // Exactly one of the placeholder or the pair of score views is visible.
        this.scoreNone.setVisibility(hasScore ? View.GONE : View.VISIBLE);
        this.teamScoreA.setVisibility(hasScore ? View.VISIBLE : View.GONE);
        this.teamScoreB.setVisibility(hasScore ? View.VISIBLE : View.GONE);
        if (hasScore) {
            this.teamScoreA.setText(String.valueOf(score.getTeamAScore()));
            this.teamScoreB.setText(String.valueOf(score.getTeamBScore()));
        }

        ImageSize gameIconSize = match.getIcon(ICON_SIZE);
        ImageSize teamIconSizeA = teamA.getIcon(ICON_SIZE);
        ImageSize teamIconSizeB = teamB.getIcon(ICON_SIZE);
        setIconImage(this.gameIcon, gameIconSize);
        setIconImage(this.teamIconA, teamIconSizeA);
        setIconImage(this.teamIconB, teamIconSizeB);
        // A missing icon makes its view INVISIBLE rather than GONE, so the space stays and rows
        // line up in a list; setVisibilityFlags can later make it GONE when no row has one.
        this.gameIcon.setVisibility(gameIconSize != null ? View.VISIBLE : View.INVISIBLE);
        // The team icon pair stays shown if either team has an icon.
        this.teamIcons.setVisibility(teamIconSizeA != null || teamIconSizeB != null ? View.VISIBLE : View.INVISIBLE);
        final String link = match.getLiveUrl();
        this.liveIcon.setVisibility(TextUtils.isEmpty(link) ? View.GONE : View.VISIBLE);
        // The listener captures link and checks it again, though the icon is GONE whenever link is
        // empty.
        this.liveIcon.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!TextUtils.isEmpty(link)) {
                    LinkRouter.openLink(MatchItemView.this.getContext(), link);
                }

            }
        });
        this.state.setText(match.getState());
        // State text shows only when there is no live link and the state is not empty, so the live
        // icon takes its place: an empty link with a non-empty state shows it, and any non-empty
        // link hides it.
        this.state.setVisibility(!TextUtils.isEmpty(link) || TextUtils.isEmpty(match.getState()) ? View.GONE : View.VISIBLE);
        final String url = match.getUrl();
        // setOnClickListener(null) still marks the view clickable, so clickable is cleared after
        // it; otherwise a row without a url would keep taking taps.
        if (TextUtils.isEmpty(url)) {
            this.setOnClickListener((OnClickListener)null);
            this.setClickable(false);
        } else {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    LinkOpener.open(MatchItemView.this.getContext(), url, match.getUrlTarget(), null);
                }
            });
        }

    }

    public final void setVisibilityFlags(boolean showSeparator, boolean showGameIcon, boolean showTeamIcons, int width) {
        // Every row gets the same score-column width, normally the largest from measureScoreWidth,
        // so the columns align.
        this.scoreView.getLayoutParams().width = width;
        this.scoreView.requestLayout();
        this.separator.setVisibility(showSeparator ? VISIBLE : GONE);
        // These flags only hide; a true value leaves whatever visibility bind chose.
        if (!showGameIcon) {
            this.gameIcon.setVisibility(GONE);
        }

        if (!showTeamIcons) {
            this.teamIcons.setVisibility(GONE);
        }

    }

    public final int measureScoreWidth() {
        // Both specs being 0 means UNSPECIFIED with no size, so the result is the width the score
        // content asks for, with no parent limit.
        this.scoreView.measure(0, 0);
        return this.scoreView.getMeasuredWidth();
    }

    private static void setIconImage(VKImageView view, ImageSize size) {
        // A null size clears the image, so a reused row does not keep an earlier match's icon.
        if (size == null) {
            view.setImageDrawable(null);
        } else {
            view.load(size.getUrl());
        }
    }
}
