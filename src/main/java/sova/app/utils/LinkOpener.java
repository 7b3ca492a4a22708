package sova.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vk.common.links.LinkRouter;

import sova.x.fragments.WebViewFragment;

/**
 * Opens a link where its target says: "external" in the device's browser, "internal" /
 * "internal_hidden" (no menu) / "authorize" in the app's web view, anything else through the app's
 * link router (which opens the app's own screens and sends other sites through the away page with
 * the given away params).
 */
public final class LinkOpener {

    private LinkOpener() {
    }

    public static void open(Context context, String url, String target, Bundle awayParams) {
        if ("external".equals(target)) {
            openExternal(context, url);
        } else if ("internal".equals(target)) {
            openInternal(context, url);
        } else if ("internal_hidden".equals(target)) {
            openInternalHidden(context, url);
        } else if ("authorize".equals(target)) {
            openAuthorized(context, url);
        } else {
            LinkRouter.openLink(context, url, awayParams);
        }
    }

    public static void openExternal(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openInternal(Context context, String url) {
        new WebViewFragment.WebViewBuilder(url).noAuth().inApp().show(context);
    }

    public static void openInternalHidden(Context context, String url) {
        new WebViewFragment.WebViewBuilder(url).noAuth().hideMenu().inApp().show(context);
    }

    public static void openAuthorized(Context context, String url) {
        new WebViewFragment.WebViewBuilder(url).inApp().show(context);
    }
}
