package sova.x;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sova.x.data.PostInteract;

/**
 * Turns the API's text markup into display text: a mention "[id1|Name]" or "[club1|Name]" shows
 * as Name, a link to its target.
 */
public class GlobalText {

    /** format flag: web addresses in the text become links (a click is reported to the post's PostInteract). */
    public static final int LINK_URLS = 1;
    /** formatLinks flag: make the mentions links (without it they show as plain names). */
    public static final int LINK_MENTIONS = 2;

    private static final Pattern URL = Pattern.compile("https?://[^\\s]+");

    private static final Pattern MENTION = Pattern.compile("\\[([a-zA-Z0-9_.]+)\\|([^\\]]+)\\]");

    public static CharSequence formatLinks(String text, int flags) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (text == null) return out;
        Matcher m = MENTION.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            int start = out.length();
            out.append(m.group(2));
            if ((flags & LINK_MENTIONS) != 0) {
                out.setSpan(new LinkSpan(m.group(1)), start, out.length(), 0);
            }
            last = m.end();
        }
        out.append(text, last, text.length());
        return out;
    }

    public static CharSequence format(String text) {
        return formatLinks(text, LINK_MENTIONS);
    }

    /**
     * A post's text: the mentions as formatLinks makes them and, with LINK_URLS, its web addresses as
     * links whose clicks interact reports (link_click) before they open. Other flag bits and the
     * entry's extras are not read here.
     */
    public static CharSequence format(String text, int flags, final PostInteract interact, Bundle extras) {
        SpannableStringBuilder out = new SpannableStringBuilder(formatLinks(text, flags));
        if ((flags & LINK_URLS) == 0) return out;
        Matcher m = URL.matcher(out.toString());
        while (m.find()) {
            final String url = m.group();
            out.setSpan(new LinkSpan(url) {
                @Override
                public void onClick(View view) {
                    if (interact != null) interact.report(PostInteract.Type.link_click, url);
                    super.onClick(view);
                }
            }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /**
     * A text as the API sends it, made plain: its HTML escapes decoded and its line breaks as
     * newlines (before format, which reads the mentions).
     */
    public static String prepare(String text) {
        if (text == null) return null;
        return text.replace("<br>", "\n").replace("&quot;", "\"").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }
}
