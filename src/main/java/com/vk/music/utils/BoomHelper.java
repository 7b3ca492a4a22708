package com.vk.music.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import sova.x.audio.MusicTrack;

/**
 * Hands music over to the separate music player app ("boom" links): opens it on a track, a playlist or its start
 * screen when it is installed, else its page in the app store. The link names where the user came from.
 */
public final class BoomHelper {

    /** Where the user asked for the music app. */
    public enum From {
        CACHE, PLAYER, SUBSCRIPTION, MENU, PLAYLIST
    }

    private static final String SCHEME = "boom";

    public static boolean isBoomInstalled(Context context) {
        return !context.getPackageManager().queryIntentActivities(view(Uri.parse(SCHEME + "://")), 0).isEmpty();
    }

    public static void openBoom(Context context, From from) {
        start(context, Uri.parse(SCHEME + "://open").buildUpon().appendQueryParameter("from", name(from)).build());
    }

    public void open(Context context, MusicTrack track, From from) {
        start(context, Uri.parse(SCHEME + "://audio").buildUpon()
                .appendQueryParameter("id", track.getId()).appendQueryParameter("from", name(from)).build());
    }

    public void launch(Context context, int playlistId, int ownerId, String accessKey, From from) {
        Uri.Builder uri = Uri.parse(SCHEME + "://playlist").buildUpon()
                .appendQueryParameter("owner_id", String.valueOf(ownerId))
                .appendQueryParameter("id", String.valueOf(playlistId))
                .appendQueryParameter("from", name(from));
        if (accessKey != null) {
            uri.appendQueryParameter("access_key", accessKey);
        }
        start(context, uri.build());
    }

    private static void start(Context context, Uri uri) {
        Intent intent = isBoomInstalled(context) ? view(uri)
                : view(Uri.parse("market://search").buildUpon().appendQueryParameter("q", SCHEME).build());
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private static String name(From from) {
        return from.name().toLowerCase(Locale.ROOT);
    }
}
