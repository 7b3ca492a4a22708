/*
 * Forces the title of a ProgressDialog or an AlertDialog onto one line that ends with an ellipsis
 * when cut. Each overload looks up the platform "alertTitle" view id at run time, finds that view
 * in the dialog, and passes it to a shared helper. Any exception along the way is logged at
 * verbose level and swallowed, which leaves the title unchanged.
 */
package com.vk.im.ui.utils;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;

public class DialogTitleUtils {
    private static final Logger log = LogManager.getLogger(DialogTitleUtils.class);

    public static void limitTitleLines(ProgressDialog dialog) {
        try {
            Resources res = dialog.getContext().getResources();

            // getIdentifier returns 0 when the name is not found, so the id > 0 check skips
            // platforms that have no such id.
            int id = res.getIdentifier("alertTitle", "id", "android");
            if (id > 0) {
                // If the dialog's layout lacks that view, findViewById returns null and
                // makeSingleLine throws NullPointerException, which the catch absorbs.
                makeSingleLine((TextView) dialog.findViewById(id));
            }
        } catch (Exception e) {
            log.verbose(e);
        }
    }

    public static void limitTitleLines(AlertDialog dialog) {
        try {
            Resources res = dialog.getContext().getResources();

            int id = res.getIdentifier("alertTitle", "id", "android");
            if (id > 0) {
                makeSingleLine((TextView) dialog.findViewById(id));
            }
        } catch (Exception e) {
            log.verbose(e);
        }
    }

    private static void makeSingleLine(TextView tv) {
        // setLines fixes the height at one line, setMaxLines caps wrapping, and END ellipsizing
        // marks a truncated title with a trailing ellipsis.
        tv.setLines(1);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }

}
