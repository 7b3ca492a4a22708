/*
 * Applies the link rules one at a time to a SpannableStringBuilder and reads back the spans each
 * rule adds. One LinkSpanFactory is passed to every rule. The first test checks that one text gets
 * exactly one e-mail, one URL and one hashtag span, which depends on the order the rules run in.
 * The other tests check that the mention rule rewrites the text itself, and that matches answers
 * on plain strings without building spans.
 */
package com.vk.im.ui.formatters.linkparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.SpannableStringBuilder;

import com.vk.im.ui.formatters.linkparser.spans.EmailSpan;
import com.vk.im.ui.formatters.linkparser.spans.HashtagSpan;
import com.vk.im.ui.formatters.linkparser.spans.UrlSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until sova.x.VKApplication is in the build
public class LinkRulesTest {
    /**
     * Each rule is handed this same factory when it applies its spans.
     */
    private final com.vk.im.ui.formatters.linkparser.spans.LinkSpanFactory factory =
            new com.vk.im.ui.formatters.linkparser.spans.LinkSpanFactory();

    @Test
    public void marksEmailsUrlsAndHashtagsInMessageText() {
        String text = "mail a.b@mail.example or see example.org/page #news";
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Same order as the formatter: e-mails first, so the URL rule skips the address.
        new EmailRule().applySpans(sb, factory);
        new UrlRule().applySpans(sb, factory);
        new HashtagRule().applySpans(sb, factory);

        EmailSpan[] emails = sb.getSpans(0, sb.length(), EmailSpan.class);
        assertEquals(1, emails.length);
        // The e-mail span covers the whole address, local part and domain.
        assertEquals("a.b@mail.example", sb.subSequence(sb.getSpanStart(emails[0]), sb.getSpanEnd(emails[0])).toString());

        UrlSpan[] urls = sb.getSpans(0, sb.length(), UrlSpan.class);
        assertEquals(1, urls.length);
        // Exactly one URL span, and it covers only the standalone domain-and-path text, so no URL
        // span lies over the address's domain.
        assertEquals("example.org/page", sb.subSequence(sb.getSpanStart(urls[0]), sb.getSpanEnd(urls[0])).toString());

        HashtagSpan[] tags = sb.getSpans(0, sb.length(), HashtagSpan.class);
        assertEquals(1, tags.length);
        // The hashtag span includes the "#" sign as well as the word.
        assertEquals("#news", sb.subSequence(sb.getSpanStart(tags[0]), sb.getSpanEnd(tags[0])).toString());
    }

    @Test
    public void replacesEachMentionWithItsName() {
        SpannableStringBuilder sb = new SpannableStringBuilder("[id1|Anna] and [id2|Boris], hi");
        new MentionRule().applySpans(sb, factory);
        // Each bracketed id-and-name markup collapses to its name, so the text gets shorter, and
        // both mentions are replaced in one pass.
        assertEquals("Anna and Boris, hi", sb.toString());
    }

    @Test
    public void rulesSkipTextWithoutLinks() {
        // matches tests the raw string alone: a domain-like word matches, while plain words and a
        // lone "at" match for neither rule.
        assertFalse(new UrlRule().matches("no links here"));
        assertFalse(new EmailRule().matches("at home"));
        assertTrue(new UrlRule().matches("see example.org"));
    }
}
