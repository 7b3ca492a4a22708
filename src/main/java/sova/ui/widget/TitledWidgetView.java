/*
 * Base for titled widgets. It inflates a title row holding the title and a "more" button, then on
 * each onWidgetClick fills in the title, an optional count, the button text and the click links.
 * Subclasses call super.onWidgetClick first and then bind their own content below the title row.
 * openLink is the single path by which the title, the button and subclass cells hand a link to
 * LinkRouter.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;

import com.vk.common.links.LinkRouter;
import sova.x.R;
import sova.x.api.widget.Widget;
import sova.x.TextFormatter;

public class TitledWidgetView extends WidgetBaseView {

    private final TextView titleView;
    private final TextView moreButton;

    public TitledWidgetView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View revised = inflate(getContext(), R.layout.profile_widget_title, this);
        titleView = (TextView) revised.findViewById(R.id.title);
        moreButton = (TextView) revised.findViewById(R.id.button_more);
    }

    @Override
    public void onWidgetClick(Widget widget) {
        final String buttonText = widget.getButtonText();

        final CharSequence headerText;
        if(widget.getCount() == null) {
            headerText = widget.getTitle();
        } else {
            // the count is appended to the title in grey
            headerText = TextFormatter.processString(widget.getTitle() + "  /cFF909499" + NumberFormat.getInstance().format(widget.getCount()) + "/e");
        }
        this.titleView.setText(headerText);

        moreButton.setText(buttonText);
        // The button is hidden when its text is null or empty.
        moreButton.setVisibility(TextUtils.isEmpty(buttonText) ? View.GONE : View.VISIBLE);

        final String titleLink = widget.getTitleUrl();
        final String buttonLink = widget.getButtonUrl();
        // Both listeners are cleared first so a reused view does not keep a previous widget's link
        // when the new one has none.
        moreButton.setOnClickListener(null);
        titleView.setOnClickListener(null);

        if (!TextUtils.isEmpty(buttonLink)) {
            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    openLink(getContext(), buttonLink);
                }
            });
        }
        if (!TextUtils.isEmpty(titleLink)) {
            titleView.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    openLink(getContext(), titleLink);
                }
            });
        }
    }

    protected static void openLink(Context context, String link) {
        LinkRouter.openLink(context, link);
    }
}
