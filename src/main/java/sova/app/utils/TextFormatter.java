package sova.app.utils;

import android.text.SpannableStringBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a string resource's template ("%1$s won %2$s in %3$s"; a plain "%s" takes the next argument) with styled
 * arguments, keeping their spans.
 */
public final class TextFormatter {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");

    private TextFormatter() {
    }

    public static CharSequence format(CharSequence template, CharSequence... args) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher m = ARGUMENT.matcher(template);
        int last = 0;
        int next = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length && args[index] != null) {
                out.append(args[index]);
            }
            last = m.end();
        }
        out.append(template, last, template.length());
        return out;
    }
}
