/*
 * Shows one entry of a list widget: icon, title, optional description, address, time, text and a
 * button, plus a separator. bind stores the item and fills the views, hiding each optional text
 * that is empty. The click listeners set up in the constructor read that stored item when tapped,
 * so bind has to run before the row can be clicked.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.core.util.AnimProps;
import com.vk.dto.common.ImageSize;
import com.vk.imageloader.view.VKImageView;

import sova.x.Density;
import sova.x.R;
import sova.x.api.widget.WidgetList;
import sova.app.utils.LinkOpener;

public final class WidgetListItemView extends FrameLayout {
    private static final int ICON_SIZE = Density.dp(48.0F);
    private final VKImageView icon;
    private final TextView title;
    private final TextView description;
    private final TextView address;
    private final TextView time;
    private final TextView text;
    private final TextView button;
    private final View separator;
    /**
     * Last bound item; both click handlers read it at click time, so they follow the latest bind.
     */
    private WidgetList.Item item;

    public WidgetListItemView(@NonNull Context context) {
        this(context, (AttributeSet)null);
    }

    private WidgetListItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, (AttributeSet)null, 0);
    }

    private WidgetListItemView(@NonNull Context ctx, @Nullable AttributeSet attrs, @AttrRes int styleAttrResId) {
        super(ctx, attrs, 0);
        View v = inflate(this.getContext(), R.layout.profile_widget_list_item, this);
        this.icon = v.findViewById(R.id.icon);
        this.title = v.findViewById(R.id.title);
        this.description = v.findViewById(R.id.description);
        this.address = v.findViewById(R.id.address);
        this.time = v.findViewById(R.id.time);
        this.text = v.findViewById(R.id.text);
        this.button = v.findViewById(R.id.button);
        this.separator = v.findViewById(R.id.separator);
        // Address and time get their left icons once here, not on each bind.
        AnimProps.setLeftIcon(this.address, R.drawable.ic_place_16, R.color.mid_gray);
        AnimProps.setLeftIcon(this.time, R.drawable.ic_time_16, R.color.mid_gray);
        this.button.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The button opens its own url and target, separate from the row's.
                LinkOpener.open(view.getContext(), WidgetListItemView.this.item.getButtonUrl(), WidgetListItemView.this.item.getButtonUrlTarget(), null);
            }
        });
        this.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                LinkOpener.open(view.getContext(), WidgetListItemView.this.item.getUrl(), WidgetListItemView.this.item.getUrlTarget(), null);
            }
        });
    }

    public final void bind(WidgetList.Item item, boolean showSeparator) {
        this.item = item;
        this.title.setText(item.getTitle());
        // Each optional field is hidden when null or empty, so rows with less data shrink instead
        // of showing blank lines; an empty button text also hides the button and its handler.
        setTextOrHide(this.description, item.getDescription());
        setTextOrHide(this.address, item.getAddress());
        setTextOrHide(this.time, item.getTime());
        setTextOrHide(this.text, item.getText());
        setTextOrHide(this.button, item.getButtonText());
        this.separator.setVisibility(showSeparator ? VISIBLE : GONE);
        ImageSize imageSize = item.getIcon(ICON_SIZE);
        // No icon hides the view and clears its image, so a reused row does not show an earlier
        // item's icon.
        this.icon.setVisibility(imageSize != null ? VISIBLE : GONE);
        if (imageSize == null) {
            this.icon.setImageDrawable(null);
        } else {
            this.icon.load(imageSize.getUrl());
        }
    }

    private static void setTextOrHide(TextView view, @Nullable CharSequence value) {
        view.setText(value);
        view.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
    }
}
