package com.vk.emoji;

import java.util.ArrayList;

/**
 * The emoji of the keyboard, set by set, in the order of the keyboard's titles: emoji (faces),
 * gestures and people, symbols, animals and plants, food and drink, sport and activity, travels
 * and transport, objects, flags. Each set is a run of Unicode emoji code points.
 */
final class EmojiData {

    static final ArrayList<String[]> sets = new ArrayList<>();

    static {
        sets.add(range(0x1F600, 0x1F64F));
        sets.add(join(range(0x1F466, 0x1F487), range(0x1F44A, 0x1F450)));
        sets.add(join(range(0x2764, 0x2764), range(0x1F493, 0x1F49F), range(0x2600, 0x2604)));
        sets.add(join(range(0x1F400, 0x1F43C), range(0x1F330, 0x1F344)));
        sets.add(range(0x1F345, 0x1F37F));
        sets.add(join(range(0x1F3BD, 0x1F3CA), range(0x1F3A0, 0x1F3BC)));
        sets.add(range(0x1F680, 0x1F6C5));
        sets.add(range(0x1F4A1, 0x1F4FC));
        sets.add(flags("RU", "UA", "BY", "KZ", "US", "GB", "DE", "FR", "IT", "ES", "CN", "JP", "KR"));
    }

    private EmojiData() {
    }

    private static String[] range(int from, int to) {
        String[] result = new String[to - from + 1];
        for (int cp = from; cp <= to; cp++) {
            result[cp - from] = new String(Character.toChars(cp));
        }
        return result;
    }

    private static String[] join(String[]... parts) {
        ArrayList<String> all = new ArrayList<>();
        for (String[] part : parts) {
            for (String s : part) {
                all.add(s);
            }
        }
        return all.toArray(new String[0]);
    }

    /** A flag is the pair of regional indicator letters of its country code. */
    private static String[] flags(String... countries) {
        String[] result = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            StringBuilder flag = new StringBuilder();
            for (char c : countries[i].toCharArray()) {
                flag.appendCodePoint(0x1F1E6 + (c - 'A'));
            }
            result[i] = flag.toString();
        }
        return result;
    }
}
