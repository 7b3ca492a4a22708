/*
 * Collects the app's R ids that the emoji keyboard needs into nested holder classes grouped by
 * kind: dimensions, drawables and strings. The rest of the package can then refer to them from one
 * place. The private constructor keeps the class from being instantiated.
 */
package com.vk.emoji;

import sova.x.R;

/** The app resources the emoji keyboard uses. */
final class EmojiResIds {

    private EmojiResIds() {
    }

    static final class dimens {
        static final int emoji_keyboard_item_width = R.dimen.emoji_keyboard_item_width;
        /**
         * EmojiManager.getDrawable also uses this height as the pixel size of emoji pictures.
         */
        static final int emoji_keyboard_item_height = R.dimen.emoji_keyboard_item_height;
        static final int emoji_keyboard_header_height = R.dimen.emoji_keyboard_header_height;
    }

    static final class drawables {
        static final int emoji_white_ripple_bounded = R.drawable.emoji_white_ripple_bounded;
    }

    static final class strings {
        static final int emoji_frequently_used = R.string.emoji_frequently_used;
        /**
         * After the recent-emoji title come the nine set titles, in the same order that
         * EmojiData.sets adds its sets.
         */
        static final int emoji_emojis = R.string.emoji_emojis;
        static final int emoji_gestures_and_people = R.string.emoji_gestures_and_people;
        static final int emoji_symbols = R.string.emoji_symbols;
        static final int emoji_animals_and_plants = R.string.emoji_animals_and_plants;
        static final int emoji_food_and_drink = R.string.emoji_food_and_drink;
        static final int emoji_sport_and_activity = R.string.emoji_sport_and_activity;
        static final int emoji_travels_and_transport = R.string.emoji_travels_and_transport;
        static final int emoji_objects = R.string.emoji_objects;
        static final int emoji_flags = R.string.emoji_flags;
    }
}
