/*
 * Lists several matches as MatchItemView rows with an optional branding row after them.
 * onWidgetClick sizes the row pool to the match list and binds each row, noting whether any match
 * or team has an icon and the widest score column. A second pass applies those values to every row
 * so columns line up. The branding view is built once and attached again as the last child on each
 * update.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vk.dto.common.ImageSize;
import com.vk.imageloader.view.VKImageView;

import java.util.List;

import sova.x.Density;
import sova.x.R;
import sova.x.api.widget.Match;
import sova.x.api.widget.Widget;
import sova.x.api.widget.WidgetBranding;
import sova.x.api.widget.WidgetMatches;

public final class MatchesWidgetView extends ListWidgetLayout<MatchItemView> {
    private final View brandingView;
    private final TextView brandingTitle;
    private final VKImageView brandingImage;

    public MatchesWidgetView(Context context) {
        this(context, (AttributeSet)null);
    }

    private MatchesWidgetView(Context context, @Nullable AttributeSet attrs) {
        this(context, (AttributeSet)null, 0);
    }

    private MatchesWidgetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, 0);
        this.setPadding(0, 0, 0, Density.dp(8.0F));
        // Inflated without a parent, so it is not a child until onWidgetClick adds it.
        this.brandingView = LayoutInflater.from(context).inflate(R.layout.widget_branding, null);
        this.brandingTitle = this.brandingView.findViewById(R.id.brandingTitle);
        this.brandingImage = this.brandingView.findViewById(R.id.brandingImage);
    }

    @Override
    public final void onWidgetClick(Widget widget) {
        super.onWidgetClick(widget);
        if (widget instanceof WidgetMatches) {
            List<Match> matches = ((WidgetMatches)widget).getMatches();
            WidgetBranding brandingData = ((WidgetMatches)widget).getBranding();
            // Must run before the loops: it makes items as long as matches, and an empty list
            // removes every row.
            super.setChildCount(matches.size());
            boolean anyGameIcon = false;
            boolean anyTeamIcon = false;
            int maxWidth = 0;
            for(int index = 0; index < matches.size(); ++index) {
                Match match = matches.get(index);
                anyGameIcon |= match.hasIcon();
                anyTeamIcon = anyTeamIcon | match.getTeamA().hasIcon() | match.getTeamB().hasIcon();
                MatchItemView itemView = this.items.get(index);
                itemView.bind(match);
                // Measured right after bind, so the width reflects this match's score or
                // placeholder.
                maxWidth = Math.max(maxWidth, itemView.measureScoreWidth());
            }

            // The second pass needs every match seen first, and running setVisibilityFlags after
            // bind lets it hide icon slots no row uses.
            for(int index = 0; index < this.items.size(); ++index) {
                MatchItemView itemView = this.items.get(index);
                // With branding every row gets a separator; without it the last row does not, so
                // three matches give separators on rows 0 and 1.
                boolean showSeparator = brandingData != null || index < this.items.size() - 1;
                itemView.setVisibilityFlags(showSeparator, anyGameIcon, anyTeamIcon, maxWidth);
            }

            // setChildCount appends new rows at the end, so the branding view is removed and added
            // again to stay last; removing first also avoids adding a view that already has a
            // parent.
            this.removeView(this.brandingView);
            this.addView(this.brandingView);
            // Bottom padding is 8 dp without branding and 0 with it.
            if (brandingData == null) {
                this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), me.brasavel.appkit.utils.Dimens.dp(8.0F));
                this.brandingView.setVisibility(View.GONE);
            } else {
                this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), 0);
                this.brandingView.setVisibility(View.VISIBLE);
                this.brandingTitle.setText(brandingData.getTitle());
                if (brandingData.getImage() == null) {
                    this.brandingImage.setVisibility(View.GONE);
                } else {
                    this.brandingImage.setVisibility(View.VISIBLE);
                    this.brandingImage.setAspectRatio(brandingData.getImage().getAspectRatio());
                    // Same sizing rule as the match card: width is height times the aspect ratio,
                    // but never less than the height.
                    this.brandingImage.getLayoutParams().width = (int)((float)this.brandingImage.getLayoutParams().height * Math.max(brandingData.getImage().getAspectRatio(), 1.0F));
                    VKImageView image = this.brandingImage;
                    ImageSize brandingSize = brandingData.getImage().findClosestSize(me.brasavel.appkit.utils.Dimens.dp(14.0F), true);
                    image.load(brandingSize.getUrl());
                }
            }
        }

    }

    @Override
    @NonNull
    protected final MatchItemView createItemView(Context context) {
        return new MatchItemView(context);
    }
}
