/*
 * Chooses a new view class from the widget's type and gives it full parent width with content
 * height. Each call builds a fresh view from the context alone, and any type the switch does not
 * list gets a TextWidgetView.
 */
package sova.x.attachments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import sova.ui.widget.MatchWidgetView;
import sova.ui.widget.MatchesWidgetView;
import sova.ui.widget.TableWidgetView;
import sova.ui.widget.TextWidgetView;
import sova.ui.widget.TilesWidgetView;
import sova.ui.widget.WidgetCoverListView;
import sova.ui.widget.WidgetDonationView;
import sova.ui.widget.WidgetListView;
import sova.x.api.widget.Widget;

/**
 * Makes the view that shows a community's widget of the widget's kind (the caller binds the widget to it through
 * WidgetActionListener).
 */
public final class WidgetAttachment {
    private WidgetAttachment() {
    }

    /**
     * The layout params are set here for every kind of view, so the caller can add the result to
     * any ViewGroup without sizing it first. The returned view holds none of the widget's data
     * yet.
     */
    public static View createView(Widget widget, Context context) {
        View view = viewOf(widget, context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private static View viewOf(Widget widget, Context context) {
        switch (widget.getType()) {
            case Widget.TYPE_LIST:
                return new WidgetListView(context);
            case Widget.TYPE_TABLE:
                return new TableWidgetView(context);
            case Widget.TYPE_TILES:
                return new TilesWidgetView(context);
            case Widget.TYPE_COVER_LIST:
                return new WidgetCoverListView(context);
            case Widget.TYPE_DONATION:
                return new WidgetDonationView(context);
            case Widget.TYPE_MATCH:
                return new MatchWidgetView(context);
            case Widget.TYPE_MATCHES:
                return new MatchesWidgetView(context);
            // Any type not named above, including values this code does not know, falls back to
            // the text view instead of failing, so createView never returns null.
            default:
                return new TextWidgetView(context);
        }
    }
}
