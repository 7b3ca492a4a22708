/*
 * Renders one tile of a tiles widget: an icon, a title, and a description and button that are
 * hidden when empty. bind stores the item model, and the two click listeners registered in the
 * constructor read from it, so bind must run before any click is handled. A tap on the button
 * opens the item's button URL, and a tap anywhere else on the tile opens the item's own URL.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.dto.common.ImageSize;
import com.vk.imageloader.view.VKImageView;

import sova.app.utils.LinkOpener;
import sova.x.R;
import sova.x.api.widget.WidgetTiles;

public final class TileItemView extends LinearLayout {

    /**
     * Package-visible so TilesWidgetView can subtract it from its container padding.
     */
    static final int sidePadding = me.brasavel.appkit.utils.Dimens.dp(6);
    private static final int bottomPadding = me.brasavel.appkit.utils.Dimens.dp(8);
    /**
     * The width the image is chosen for is 128dp; getImageByWidth picks the image size from this
     * value.
     */
    private static final int maxIconSize = me.brasavel.appkit.utils.Dimens.dp(128);
    private final VKImageView icon;
    private final TextView title;
    private final TextView description;
    private final TextView button;

    private WidgetTiles.Item item;

    public TileItemView(@NonNull Context context) {
        this(context, null);
    }

    private TileItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, null, 0);
    }

    private TileItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, 0);

        View revised = inflate(getContext(), R.layout.profile_widget_tiles_item, this);
        icon = (VKImageView) revised.findViewById(R.id.icon);
        title = (TextView) revised.findViewById(R.id.title);
        description = (TextView) revised.findViewById(R.id.description);
        button = (TextView) revised.findViewById(R.id.button);

        final ViewGroup content = (ViewGroup) revised.findViewById(R.id.content);
        content.setPadding(sidePadding, 0, sidePadding, bottomPadding);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Reads the current item when tapped, so after a rebind the button follows the new
                // model and needs no new listener.
                LinkOpener.open(v.getContext(), item.getButtonUrl(), item.getButtonUrlExtra(), null);
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                LinkOpener.open(v.getContext(), item.getUrl(), item.getUrlExtra(), null);
            }
        });
    }

    public final void bind(WidgetTiles.Item model) {
        this.item = model;
        title.setText(model.getTitle());
        setTextOrHide(description, model.getDescription());
        setTextOrHide(button, model.getButtonText());

        // The aspect ratio is set before loading so the view reserves the right height while the
        // image arrives; with no image the old drawable is cleared.
        final ImageSize size = this.item.getImageByWidth(maxIconSize);
        if(size == null) {
            icon.setImageDrawable(null);
        } else {
            icon.setAspectRatio(size.getWidth(), size.getHeight());
            icon.load(size.getUrl());
        }
    }

    /**
     * Hides the view when the text is null or empty, so a missing field takes no space in the
     * tile.
     */
    private static void setTextOrHide(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
