/*
 * One horizontal row, vertically centred: the title on the left and the action button on the
 * right, both white; bind fills them from an ad and setButtonOnClickListener wires the button.
 */
package sova.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.dto.newsfeed.entries.ShitAttachment;

/** The bar under an advertised video: the ad's title and its action button ("ads_button"). */
public class VideoPlayerAdsPanel extends LinearLayout {
    private final TextView titleView;
    private final TextView buttonView;

    public VideoPlayerAdsPanel(Context context) {
        this(context, null);
    }

    public VideoPlayerAdsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // Keeps a long title to one line so the row does not grow taller.
        titleView.setSingleLine();
        // Width 0 with weight 1 gives the title all the room the button leaves, so the button
        // keeps its full width.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttonView = new TextView(context);
        buttonView.setTextColor(Color.WHITE);
        buttonView.setTag("ads_button");
        addView(buttonView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the ad, or hides the bar without one. */
    public void bind(ShitAttachment ad, String videoTitle) {
        if (ad == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        // An ad without its own title shows the video's title instead.
        titleView.setText(ad.getTitle() != null ? ad.getTitle() : videoTitle);
        buttonView.setText(ad.getButtonText());
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        buttonView.setOnClickListener(listener);
    }
}
