/*
 * Renders a map attachment as a rounded static map picture with a time label. bind builds the
 * picture URL from the attach's latitude and longitude through a StaticMapUrl, puts it into a
 * reused Image and hands that to the image view. It also picks the corner radius and the
 * highlight. createView inflates the layout, prepares the placeholder, both radii and the color
 * filter, and attaches tap and long-press handlers that report the attach stored by the latest
 * bind.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.maps.staticmap.DefaultStaticMapUrl;
import com.maps.staticmap.StaticMapUrl;
import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.Image;
import com.vk.im.engine.models.attaches.AttachMap;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.views.FrescoImageView;
import com.vk.im.ui.views.SelectionColorFilter;

/**
 * Отображение карт
 */
public final class MapPart extends EntryRenderer {
    private FrescoImageView image;
    private TextView time;

    /**
     * Read once in createView; bind chooses between them for each item.
     */
    private int cornerRadiusSmall;
    private int cornerRadiusBig;
    private PlaceholderDrawable placeholder;
    /**
     * Used as the image color filter only while the item is highlighted.
     */
    private ColorFilter colorFilter;

    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachMap attach;

    /**
     * Both objects are reused across binds and overwritten with the current attach's values each
     * time.
     */
    private StaticMapUrl mapSource = new DefaultStaticMapUrl();
    private Image mapImage = new Image();

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup root) {
        Context ctx = root.getContext();
        Resources res = ctx.getResources();

        View view = inflater.inflate(R.layout.vkim_msg_part_map, root, false);
        image = (FrescoImageView) view.findViewById(R.id.image);
        time = (TextView) view.findViewById(R.id.time);

        placeholder = new PlaceholderDrawable(ctx);
        cornerRadiusSmall = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);
        cornerRadiusBig = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_big);
        colorFilter = new SelectionColorFilter(ctx);

        image.setPlaceholder(placeholder);

        ViewExtKt.setClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public final void bind(MsgPartBindArgs currentBindArgs) {
        this.listener = currentBindArgs.listener;
        this.msg = currentBindArgs.msg;
        this.fwdMsg = currentBindArgs.fwdMsg;
        this.attach = (AttachMap) currentBindArgs.attach;

        // Zoom is fixed at 16 and the image size at 1280 by 1280 for every map, whatever the
        // coordinates.
        mapSource.setLatitude(attach.getLatitude());
        mapSource.setLongitude(attach.getLongitude());
        mapSource.setZoom(16);
        mapImage.setWidth(1280);
        mapImage.setHeight(1280);
        // Each bind uses a fresh builder, which receives the URL that mapSource appends from its
        // current coordinates and zoom.
        StringBuilder urlBuilder = new StringBuilder();
        mapSource.appendUrl(urlBuilder);
        mapImage.setUrl(urlBuilder.toString());
        // The same Image instance is passed on every bind, with only its URL changed.
        image.setRemoteImage(mapImage);

        // Обновим радиусы
        int cornerRadius = currentBindArgs.useSmallCornerRadius ? cornerRadiusSmall : cornerRadiusBig;
        image.setCornerRadius(cornerRadius);
        placeholder.setRadius(cornerRadius);

        setHighlighted(currentBindArgs.highlighted);
        bindTimeText(currentBindArgs, time);
    }

    @Override
    public final void setHighlighted(boolean highlighted) {
        // Passing null clears a highlight left by an earlier bind.
        image.setColorFilter(highlighted ? colorFilter : null);
    }
}
