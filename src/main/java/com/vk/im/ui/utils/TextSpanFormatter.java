/*
 * Replaces marker substrings in a string and then attaches spans to the inserted text. The first
 * pass goes through the Replacement entries in order. For each entry it records where the search
 * text first occurs in the string as already changed by earlier entries, then replaces every
 * occurrence. The second pass wraps the result in a SpannableStringBuilder and applies each
 * entry's spans from its recorded start over the length of its replacement.
 */
package com.vk.im.ui.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.List;

/**
 * Класс для подсветки отдельных слов спанами
 */
public final class TextSpanFormatter {

    /**
     * Holds a search key, its replacement text and the span objects to attach. applyReplacements
     * dereferences all three fields, so none may be null.
     */
    public final static class Replacement {
        public String search;
        public String replacement;
        public List<?> spans;
    }

    public final CharSequence applyReplacements(String input, List<Replacement> replacements) {
        int[] replacePositions = new int[replacements.size()];

        String result = input;
        for (int i = 0; i < replacements.size(); i++) {
            Replacement r = replacements.get(i);

            // The index is taken before this replacement, so it also marks where the replacement
            // starts afterwards. Example: in "a {x} b", the search "{x}" with replacement "Bob"
            // records 2, and the spans cover 2 to 5. The stored index is not adjusted later, so it
            // holds only while later entries leave the text before it the same length.
            replacePositions[i] = result.indexOf(r.search);
            if (replacePositions[i] >= 0) {
                // String.replace swaps every occurrence, but spans are placed only at the first
                // one.
                result = result.replace(r.search, r.replacement);
            }
        }

        // SpannableStringBuilder is Spannable, so applySpans modifies this object in place and
        // returns it.
        CharSequence spannedResult = new SpannableStringBuilder(result);
        for (int i = 0; i < replacements.size(); i++) {
            Replacement r = replacements.get(i);

            if (replacePositions[i] >= 0) {
                spannedResult =
                        applySpans(
                                spannedResult,
                                replacePositions[i],
                                replacePositions[i] + r.replacement.length(),
                                r.spans);
            }
        }

        return spannedResult;
    }

    /**
     * Sets each span over [start, end) with SPAN_INCLUSIVE_INCLUSIVE, so text inserted later at
     * either edge joins the span. An empty list returns the source unchanged, and a non-Spannable
     * source is first copied into a new builder. Setting one span object again moves it, so a span
     * shared between two entries ends up only on the later range.
     */
    private static CharSequence applySpans(CharSequence source, int start, int end, List<?> spans) {
        if (spans.size() > 0) {
            Spannable spannable;

            if (source instanceof Spannable) {
                spannable = (Spannable) source;
            } else {
                spannable = new SpannableStringBuilder(source);
            }

            for (int i = 0; i < spans.size(); i++) {
                spannable.setSpan(spans.get(i), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            return spannable;
        } else {
            return source;
        }
    }
}
