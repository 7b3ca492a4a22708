/*
 * Tests GlobalText.formatLinks on "[idN|Name]" and "[clubN|Name]" mentions. Each bracket is
 * replaced by its name. With flag 2 each name carries a LinkSpan; with flag 0 no span is added and
 * only the plain names remain.
 */
package sova.x;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The menu's birthday line: "[id1|Name]" mentions show as names, links to their targets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalTextTest {

    @Test
    public void mentionsBecomeLinkedNames() {
        // Two mentions give two spans, and the first span covers exactly "Ann Lee" in the
        // rewritten text.
        Spanned text = (Spanned) GlobalText.formatLinks("Birthday today: [id1|Ann Lee], [club2|Club]", 2);
        assertEquals("Birthday today: Ann Lee, Club", text.toString());
        LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
        assertEquals(2, links.length);
        assertEquals("Ann Lee", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
    }

    @Test
    public void withoutTheFlagNamesStayPlain() {
        Spanned text = (Spanned) GlobalText.formatLinks("[id1|Ann]", 0);
        assertEquals("Ann", text.toString());
        assertEquals(0, text.getSpans(0, text.length(), LinkSpan.class).length);
    }
}
