/*
 * Shows a text widget's main text and its description beneath the title that TitledWidgetView
 * fills in. The views come from an inflated layout. Each text view is hidden when its string is
 * empty, so an absent description takes no space.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vk.attachpicker.util.PickerFonts;
import sova.x.R;
import sova.x.api.widget.Widget;
import sova.x.api.widget.WidgetText;

public final class TextWidgetView extends TitledWidgetView {

    private final TextView titleView;
    private final TextView descriptionView;

    public TextWidgetView(Context context) {
        this(context, null);
    }

    private TextWidgetView(Context context, @Nullable AttributeSet attrs) {
        this(context, null, 0);
    }

    private TextWidgetView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        View revised = inflate(getContext(), R.layout.profile_widget_text, this);
        titleView = (TextView) revised.findViewById(R.id.text);
        titleView.setTypeface(PickerFonts.getRegular());
        descriptionView = (TextView) revised.findViewById(R.id.description);
        descriptionView.setTypeface(PickerFonts.getRegular());
    }

    @Override
    public final void onWidgetClick(Widget widget) {
        super.onWidgetClick(widget);

        // For any other widget type only the title row is updated, by the super call above.
        if(widget instanceof WidgetText) {
            final WidgetText textW = (WidgetText) widget;
            titleView.setText(textW.getText());
            descriptionView.setText(textW.getDescription());

            // Visibility is set on every bind because the view can be reused for widgets that have
            // different fields empty.
            titleView.setVisibility(TextUtils.isEmpty(textW.getText()) ? View.GONE : View.VISIBLE);
            descriptionView.setVisibility(TextUtils.isEmpty(textW.getDescription()) ? View.GONE : View.VISIBLE);
        }
    }
}
