/*
 * Shows a single match as a larger card: both teams with icons, names and descriptions, the state,
 * the score text and an optional branding row below. onWidgetClick fills the card from a
 * WidgetMatch and ignores other widgets. onMeasure then adjusts the layout to the width it gets.
 * It caps the score column and picks centered or edge-aligned team columns, measuring again after
 * each change.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.dto.common.ImageSize;
import com.vk.imageloader.view.VKImageView;

import sova.x.Density;
import sova.x.R;
import sova.x.api.widget.Match;
import sova.x.api.widget.Team;
import sova.x.api.widget.Widget;
import sova.x.api.widget.WidgetBranding;
import sova.x.api.widget.WidgetMatch;

public final class MatchWidgetView extends TitledWidgetView {
    /**
     * Size asked of getIcon for both team icons, and the value onMeasure compares against a ninth
     * of the width.
     */
    private static final int ICON_SIZE = Density.dp(56.0F);
    private final VKImageView teamIconA;
    private final VKImageView teamIconB;
    private final TextView teamNameA;
    private final TextView teamNameB;
    private final TextView teamDescrA;
    private final TextView teamDescrB;
    private final View description;
    private final TextView state;
    private final TextView score;
    private final View scoreView;
    private final View nameSpace;
    private final View descriptionSpace;
    private final TextView brandingTitle;
    private final VKImageView brandingImage;
    private final View brandingBorder;
    private final View branding;

    public MatchWidgetView(Context context) {
        this(context, (AttributeSet)null);
    }

    private MatchWidgetView(Context context, @Nullable AttributeSet attrs) {
        this(context, (AttributeSet)null, 0);
    }

    private MatchWidgetView(Context ctx, @Nullable AttributeSet attrs, int styleAttrResId) {
        super(ctx, attrs, 0);
        View v = inflate(this.getContext(), R.layout.profile_widget_match, this);
        this.teamIconA = v.findViewById(R.id.team_icon_a);
        this.teamIconB = v.findViewById(R.id.team_icon_b);
        this.teamNameA = v.findViewById(R.id.team_name_a);
        this.teamNameB = v.findViewById(R.id.team_name_b);
        this.teamDescrA = v.findViewById(R.id.team_descr_a);
        this.teamDescrB = v.findViewById(R.id.team_descr_b);
        this.description = v.findViewById(R.id.description);
        this.state = v.findViewById(R.id.state);
        this.score = v.findViewById(R.id.score);
        this.scoreView = v.findViewById(R.id.score_view);
        this.nameSpace = v.findViewById(R.id.name_space);
        this.descriptionSpace = v.findViewById(R.id.description_space);
        this.brandingTitle = v.findViewById(R.id.brandingTitle);
        this.brandingImage = v.findViewById(R.id.brandingImage);
        this.brandingBorder = v.findViewById(R.id.brandingBorder);
        this.branding = v.findViewById(R.id.branding);
    }

    // Limits the score column to a third of the width and centers the team icons when there is room for them
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass supplies the measured widths of this view and of the state text that the
        // checks below rely on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These casts require the team icons to sit in a FrameLayout and the score column in a
        // LinearLayout.
        FrameLayout.LayoutParams layoutParamsA = (FrameLayout.LayoutParams)this.teamIconA.getLayoutParams();
        FrameLayout.LayoutParams layoutParamsB = (FrameLayout.LayoutParams)this.teamIconB.getLayoutParams();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.scoreView.getLayoutParams();
        // Example: a measured width of 900 gives thirdWidth 300, and the icon test below then
        // compares ICON_SIZE with 100.
        int thirdWidth = this.getMeasuredWidth() / 3;
        // State text wider than a third caps the score column at thirdWidth, then the whole view
        // is measured again with the new width.
        if (this.state.getMeasuredWidth() > thirdWidth) {
            layoutParams.width = thirdWidth;
            this.state.requestLayout();
            this.measure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.state.getMeasuredWidth() < thirdWidth && layoutParams.width != LinearLayout.LayoutParams.WRAP_CONTENT) {
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.measure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Icons smaller than a ninth of the width are centered in their columns, and the
            // spacers take the score column's width; the gravity checks make this measure again
            // only when the alignment actually changes.
            if (ICON_SIZE < thirdWidth / 3 && (layoutParamsA.gravity != Gravity.CENTER_HORIZONTAL || layoutParamsB.gravity != Gravity.CENTER_HORIZONTAL)) {
                layoutParamsA.gravity = layoutParamsB.gravity = Gravity.CENTER_HORIZONTAL;
                this.teamNameA.setGravity(Gravity.CENTER_HORIZONTAL);
                this.teamNameB.setGravity(Gravity.CENTER_HORIZONTAL);
                this.teamDescrA.setGravity(Gravity.CENTER_HORIZONTAL);
                this.teamDescrB.setGravity(Gravity.CENTER_HORIZONTAL);
                this.nameSpace.getLayoutParams().width = this.scoreView.getMeasuredWidth();
                this.descriptionSpace.getLayoutParams().width = this.scoreView.getMeasuredWidth();
                this.nameSpace.requestLayout();
                this.descriptionSpace.requestLayout();
                this.measure(widthMeasureSpec, heightMeasureSpec);
            } else if (ICON_SIZE > thirdWidth / 3 && (layoutParamsA.gravity != Gravity.LEFT || layoutParamsB.gravity != Gravity.RIGHT)) {
                layoutParamsA.gravity = Gravity.LEFT;
                layoutParamsB.gravity = Gravity.RIGHT;
                this.teamNameA.setGravity(Gravity.LEFT);
                this.teamNameB.setGravity(Gravity.RIGHT);
                this.teamDescrA.setGravity(Gravity.LEFT);
                this.teamDescrB.setGravity(Gravity.RIGHT);
                this.nameSpace.getLayoutParams().width = 0;
                this.descriptionSpace.getLayoutParams().width = 0;
                this.nameSpace.requestLayout();
                this.descriptionSpace.requestLayout();
                this.measure(widthMeasureSpec, heightMeasureSpec);
            }

        }
    }

    @Override
    public final void onWidgetClick(Widget widget) {
        super.onWidgetClick(widget);
        // Only WidgetMatch data is bound; other widget types leave the card as it was.
        if (widget instanceof WidgetMatch) {
            WidgetMatch widgetMatch = (WidgetMatch)widget;
            Match match = widgetMatch.getMatch();
            WidgetBranding brandingData = widgetMatch.getBranding();
            Team teamA = match.getTeamA();
            teamNameA.setText(teamA.getName());
            teamDescrA.setText(teamA.getDescription());
            Team teamB = match.getTeamB();
            teamNameB.setText(teamB.getName());
            teamDescrB.setText(teamB.getDescription());
            // The description row hides only when both teams lack a description.
            boolean noDescriptions = TextUtils.isEmpty(teamA.getDescription()) && TextUtils.isEmpty(teamB.getDescription());
            description.setVisibility(noDescriptions ? View.GONE : View.VISIBLE);
            state.setText(match.getState());
            state.setVisibility(TextUtils.isEmpty(match.getState()) ? View.GONE : View.VISIBLE);
            // The score is shown as the Score object's own text.
            score.setText(match.getScore().toString());
            ImageSize imageSizeA = teamA.getIcon(ICON_SIZE);
            ImageSize imageSizeB = teamB.getIcon(ICON_SIZE);
            // When getIcon returns null, the icon view is cleared.
            teamIconA.load(imageSizeA != null ? imageSizeA.getUrl() : null);
            teamIconB.load(imageSizeB != null ? imageSizeB.getUrl() : null);
            // Without branding the bottom padding becomes 16 dp and the branding row and its
            // border hide; with branding the padding drops to 0.
            if (brandingData == null) {
                this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), me.brasavel.appkit.utils.Dimens.dp(16.0F));
                this.branding.setVisibility(View.GONE);
                this.brandingBorder.setVisibility(View.GONE);
            } else {
                this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), 0);
                this.branding.setVisibility(View.VISIBLE);
                this.brandingBorder.setVisibility(View.VISIBLE);
                this.brandingTitle.setText(brandingData.getTitle());
                // A branding entry without an image shows only its title.
                if (brandingData.getImage() == null) {
                    this.brandingImage.setVisibility(View.GONE);
                } else {
                    this.brandingImage.setVisibility(View.VISIBLE);
                    this.brandingImage.setAspectRatio(brandingData.getImage().getAspectRatio());
                    // Width is height times the aspect ratio, but never less than the height:
                    // height 40 with ratio 2.5 gives 100, and with ratio 0.5 it stays 40.
                    this.brandingImage.getLayoutParams().width = (int)((float)this.brandingImage.getLayoutParams().height * Math.max(brandingData.getImage().getAspectRatio(), 1.0F));
                    VKImageView image = this.brandingImage;
                    // Loads whatever size findClosestSize returns for 14 dp.
                    ImageSize brandingSize = brandingData.getImage().findClosestSize(me.brasavel.appkit.utils.Dimens.dp(14.0F), true);
                    image.load(brandingSize.getUrl());
                }
            }
        }

    }
}
