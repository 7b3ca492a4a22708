/*
 * Circular letter avatar showing '@' in white on a palette color; the color follows the email id,
 * so one address always gets the same color.
 */
package com.vk.im.ui.views.avatars;

import android.graphics.Color;
import android.support.annotation.Nullable;

import com.vk.core.util.Screen;
import com.vk.im.engine.models.emails.Email;

/**
 * Drawable для аватара адреса email
 */

public final class EmailAvatarDrawable extends LetterAvatarDrawable {

    private final static int[] palette = new int[]{
            Color.parseColor("#F04B48"),
            Color.parseColor("#FA50A5"),
            Color.parseColor("#C858DB"),
            Color.parseColor("#6580F0"),
            Color.parseColor("#59A9EB"),
            Color.parseColor("#60BF64"),
            Color.parseColor("#F7CA40"),
            Color.parseColor("#FFA21F")
    };

    public EmailAvatarDrawable() {
        super.setBackgroundColor(palette[0]);
        super.setTextSize(Screen.dp(24));
        super.setTextColor(Color.WHITE);
        super.setText('@');
        super.setCircular(true);
    }

    public EmailAvatarDrawable(@Nullable Email email) {
        this();
        // Null email uses the first color; otherwise the absolute id modulo 8 picks the index,
        // e.g. id 13 gives index 5.
        super.setBackgroundColor(email == null ? palette[0] : palette[Math.abs(email.getId()) % palette.length]);
        invalidateSelf();
    }
}
