/*
 * Inflates the dialogs header layout and shows one of four title strings chosen by a HeaderInfo
 * value. inflate must run before setHeaderInfo, because it looks up the title TextView that
 * setHeaderInfo writes to. It then sets the connecting text as the starting state.
 */
package com.vk.im.ui.components.dialogs_header.vc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.im.ui.ResourceIds;

/**
 * Вью компонента для заголовка диалогов
 */
public final class HeaderView {

    private Context context;
    private TextView titleView;
    private HeaderViewListener listener;

    private HeaderInfo headerInfo;

    public final void setListener(HeaderViewListener listener) {
        this.listener = listener;
    }

    @NonNull
    public final View inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup root) {
        // Inflate
        final View rootView = inflater.inflate(ResourceIds.LayoutIds.vkim_dialogs_header, root, false);
        context = root.getContext();

        // Lookup subviews
        titleView = (TextView) rootView.findViewById(ResourceIds.IdRes2.title_text);

        // Shows the connecting text until the owner pushes a real state; the view is returned
        // unattached, so the caller adds it to root.
        setHeaderInfo(HeaderInfo.CONNECTING);

        return rootView;
    }

    public final void setHeaderInfo(final HeaderInfo info) {
        this.headerInfo = info;
        // A null info throws NullPointerException at this switch; CONNECTING and any value not
        // listed fall through to the default connecting text.
        switch (headerInfo) {
            case CONNECTED: {
                titleView.setText(ResourceIds.StringRes2.vkim_dialogs_header_title);
                return;
            }

            case REFRESHING: {
                titleView.setText(ResourceIds.StringRes2.vkim_sync_state_refreshing_dots);
                return;
            }

            case WAIT_FOR_NETWORK: {
                titleView.setText(ResourceIds.StringRes2.vkim_sync_state_wait_for_network_dots);
                return;
            }

            default: {
                titleView.setText(ResourceIds.StringRes2.vkim_sync_state_connecting_dots);
            }
        }
    }
}
