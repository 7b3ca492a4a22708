/*
 * Checks LinkFormatter on text with nothing to mark and on text holding one long URL.
 */
package com.vk.im.ui.formatters.linkparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;

import com.vk.im.ui.formatters.linkparser.spans.UrlSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until sova.x.VKApplication is in the build
public class LinkFormatterTest {
    @Test
    public void textWithoutLinksIsReturnedAsIs() {
        String text = "nothing to mark here";
        // assertSame, not assertEquals: the input must come back as the very same object, with no
        // copy and no Spanned wrapper.
        assertSame(text, new LinkFormatter().format(text));
    }

    @Test
    public void longLinksAreShortenedToFortyCharsAndKeepTheirSpan() {
        // The URL is 12 + 4 * 10 = 52 characters long, above the 40 characters the display is cut
        // to.
        String url = "example.org/" + "abcdefghij" + "abcdefghij" + "abcdefghij" + "abcdefghij";
        CharSequence out = new LinkFormatter().format("go " + url);
        assertTrue(out instanceof Spanned);
        Spanned spanned = (Spanned) out;
        UrlSpan[] spans = spanned.getSpans(0, spanned.length(), UrlSpan.class);
        assertEquals(1, spans.length);
        String shown = spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
        // The span covers only the first 40 characters plus an ellipsis, while the span's own URL
        // stays the full 52-character string.
        assertEquals(url.substring(0, 40) + "\u2026", shown);
        assertEquals(url, spans[0].getUrl());
    }
}
