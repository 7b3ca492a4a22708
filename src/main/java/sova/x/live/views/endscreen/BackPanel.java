/*
 * Builds the end screen as a full-size overlay on translucent black. The owner column (photo with
 * the small add button beside it, then name, title and the large add button) is centred, and the
 * recommended carousel is pinned to the bottom at 140dp. The end-screen presenter drives the add
 * buttons and the carousel through the views these getters return. The panel fills the owner text
 * and photo itself in setOwnerInfo. A tap on the photo or the name calls openProfile, and release
 * stops the presenter.
 */
package sova.x.live.views.endscreen;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;

import sova.x.Density;
import sova.x.live.views.addbutton.AddButtonContract;
import sova.x.live.views.addbutton.AddButtonView;
import sova.x.live.views.addbutton.AddImgButtonView;
import sova.x.live.views.recommended.RecommendedContract;
import sova.x.live.views.recommended.RecommendedListView;

/**
 * The end screen of a finished broadcast: its owner (tap opens the profile) with the add buttons,
 * the title, and the carousel of other broadcasts at the bottom.
 */
public final class BackPanel extends FrameLayout implements EndScreenContract.EndScreenView {

    private final VKImageView photoView;
    private final TextView nameView;
    private final TextView titleView;
    private final AddButtonView addButton;
    private final AddImgButtonView imgAddButton;
    private final RecommendedListView recommendedView;
    private EndScreenContract.EndScreenPresenter presenter;

    public BackPanel(Context context) {
        super(context);
        // Alpha 0xCC is 204 of 255, about 80% opaque, so the finished video shows dimly behind.
        setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        LinearLayout owner = new LinearLayout(context);
        owner.setOrientation(LinearLayout.VERTICAL);
        owner.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        photoView = new VKImageView(context);
        row.addView(photoView, new LinearLayout.LayoutParams(Density.dp(72), Density.dp(72)));
        imgAddButton = new AddImgButtonView(context);
        row.addView(imgAddButton, new LinearLayout.LayoutParams(Density.dp(48), Density.dp(48)));
        owner.addView(row);
        nameView = text(context, 18);
        owner.addView(nameView);
        titleView = text(context, 14);
        owner.addView(titleView);
        addButton = new AddButtonView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Density.dp(16);
        owner.addView(addButton, lp);
        addView(owner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        recommendedView = new RecommendedListView(context);
        addView(recommendedView, new LayoutParams(LayoutParams.MATCH_PARENT, Density.dp(140), Gravity.BOTTOM));
        // One listener serves both photo and name; the null check drops taps that come before
        // setPresenter.
        OnClickListener openProfile = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.openProfile();
                }
            }
        };
        photoView.setOnClickListener(openProfile);
        nameView.setOnClickListener(openProfile);
    }

    /**
     * The one-argument setTextSize takes sp, so 18 and 14 scale with the user's font setting.
     */
    private static TextView text(Context context, int sizeSp) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @Override
    public void setPresenter(EndScreenContract.EndScreenPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * The presenter reaches both add buttons and the carousel through these getters and drives
     * them by their own contracts.
     */
    @Override
    public AddButtonContract.AddButtonView getAddButton() {
        return addButton;
    }

    @Override
    public AddButtonContract.AddButtonView getImgAddButton() {
        return imgAddButton;
    }

    @Override
    public RecommendedContract.RecommendedView getRecommendedView() {
        return recommendedView;
    }

    @Override
    public void setOwnerInfo(String ownerName, String photoUrl, String videoTitle) {
        nameView.setText(ownerName);
        photoView.load(photoUrl);
        titleView.setText(videoTitle);
    }

    @Override
    public void release() {
        // Only the presenter is stopped; the shown texts and photo stay.
        if (presenter != null) {
            presenter.stop();
        }
    }
}
