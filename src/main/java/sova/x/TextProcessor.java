/*
 * Every ReplacementSpan is stripped from the editable, EmojiManager renders the plain text, and
 * its ReplacementSpans are copied onto the same ranges. The characters stay unchanged, and only
 * the emoji spans are rebuilt.
 */
package sova.x;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import com.vk.core.util.AppContextHolder;
import com.vk.emoji.EmojiManager;

/**
 * Text being edited: the emoji in it are drawn as pictures, in place.
 */
public final class TextProcessor {

    private TextProcessor() {
    }

    public static void process(Editable text) {
        // Clearing first keeps spans from piling up when the same text is processed again.
        for (ReplacementSpan span : text.getSpans(0, text.length(), ReplacementSpan.class)) {
            text.removeSpan(span);
        }
        CharSequence replaced = EmojiManager.getInstance(AppContextHolder.appContext).replaceEmoji(text.toString());
        if (replaced instanceof Spanned) {
            Spanned spanned = (Spanned) replaced;
            for (ReplacementSpan span : spanned.getSpans(0, spanned.length(), ReplacementSpan.class)) {
                text.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
