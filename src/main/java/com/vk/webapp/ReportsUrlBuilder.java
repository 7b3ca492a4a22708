/*
 * Builds the reports page URI on the single-page-app base URL, adding the current session's access
 * token as a query parameter.
 */
package com.vk.webapp;

import android.net.Uri;

import sova.x.auth.AuthSession;

public final class ReportsUrlBuilder {
    public static Uri.Builder buildReportsUri() {
        return Uri.parse(VkUiFragment.getSpaUrl())
                .buildUpon()
                .appendQueryParameter("page", "reports")
                .appendQueryParameter("access_token", AuthSession.getCurrent().getAccessToken());
    }
}
