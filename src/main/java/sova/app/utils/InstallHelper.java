package sova.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;

import com.vk.im.engine.models.attaches.AttachVideo;

/**
 * Live video helpers: opening a live video in an app that plays it, the "live" badge beside a
 * live video's title, and the rounded backgrounds of live badges.
 */
public final class InstallHelper {
    private InstallHelper() {
    }

    /** Opens the live video's page; an installed app that plays live video takes it, else the browser. */
    public static void openInApp(Context context, int ownerId, int videoId) {
        AttachVideo video = new AttachVideo();
        video.setOwnerId(ownerId);
        video.setId(videoId);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.e(e);
        }
    }

    /** Goes to the app that broadcasts live video: its store page, which opens it or installs it. */
    public static void launch(Context context) {
        install(context);
    }

    /** Opens the app store on the live video app, to install it. */
    public static void install(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=live%20video"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.e(e);
        }
    }

    /** A small red rounded badge shown after a live video's title. */
    public static Drawable getAppBadge(Resources resources) {
        GradientDrawable badge = (GradientDrawable) roundedBackground(resources, 0f, 4f, Color.parseColor("#FFE64646"));
        int size = dp(resources, 12f);
        badge.setSize(size, size);
        return badge;
    }

    /** A filled shape with the given stroke width and corner radius (dp), in one colour. */
    public static Drawable roundedBackground(Resources resources, float strokeDp, float radiusDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(resources, radiusDp));
        if (strokeDp > 0) {
            drawable.setStroke(dp(resources, strokeDp), color);
        }
        return drawable;
    }

    private static int dp(Resources resources, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
