/*
 * Writes, blanks and wipes the remixat cookie in the platform WebView CookieManager for two fixed
 * domains. setSessionCookies builds the value from the current AuthSession with an expiry one day
 * ahead. clearSessionCookies overwrites it with an empty value before dropping session cookies,
 * and clearAllCookies removes every cookie. Each method branches on API level: from Lollipop the
 * manager is called directly, while older releases wrap the same calls between CookieSyncManager
 * startSync and stopSync.
 */
package sova.app.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import sova.x.auth.AuthSession;

public final class CookieHelper
{
    private static final String[] domains = {".vk.com", "vk.me"};

    public static void setSessionCookies(final Context context)
    {
        final CookieManager manager = CookieManager.getInstance();

        final String cookieValue = AuthSession.getCurrent().getCookieValue();
        // One day is 86,400,000 ms, added to the current wall-clock time, so the cookie expires 24
        // hours after this call.
        final long expiryMs = TimeUnit.DAYS.toMillis(1);
        final Date expiryDate = new Date(System.currentTimeMillis() + expiryMs);
        // Locale.US keeps weekday and month abbreviations in English whatever the device language;
        // zzz prints the formatter's default, the device time zone.
        final String expirationHeader = "; expires=" + new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US).format(expiryDate);
        final String cookie = "remixat=" + cookieValue + expirationHeader;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setCookieForDomains(manager, cookie);
        }
        else
        {
            final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();

            setCookieForDomains(manager, cookie);

            cookieSyncManager.stopSync();
        }
    }

    public static void clearSessionCookies(final Context context)
    {
        final CookieManager manager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The cookie written by setSessionCookies carries an expires attribute, so it is not a
            // session cookie; overwriting it with an empty value first is what blanks it before
            // removeSessionCookies runs.
            setCookieForDomains(manager, "remixat=");
            manager.removeSessionCookies(null);
        }
        else
        {
            final CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
            syncManager.startSync();
            setCookieForDomains(manager, "remixat=");
            manager.removeSessionCookie();
            syncManager.stopSync();
        }
    }

    public static void clearAllCookies(final Context context)
    {
        final CookieManager manager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            manager.removeAllCookies(null);
        }
        else
        {
            final CookieSyncManager syncManager = CookieSyncManager.createInstance(context);

            syncManager.startSync();
            manager.removeAllCookie();
            syncManager.stopSync();
        }
    }

    private static void setCookieForDomains(CookieManager manager, String cookie)
    {
        // Every entry in domains receives the identical cookie string, one setCookie call each.
        for (String domain : domains)
            manager.setCookie(domain, cookie);
    }
}
