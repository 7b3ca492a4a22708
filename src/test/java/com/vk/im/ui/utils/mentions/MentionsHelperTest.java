/*
 * Drives MentionsHelper through a real EditText and a UiCallback that records what it is asked to
 * do. Appending text to the field is what sets the helper off: each search query arrives through
 * showMessage, and dismiss closes the suggestions. The first test follows a mention from "@" plus
 * letters, through insertMention, to the markup MentionsUtils builds. The second test checks when
 * suggestions close, and that an "@" inside a word does not start a search.
 */
package com.vk.im.ui.utils.mentions;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Mentioning a member in a message: the name typed after "@" is searched, the chosen member replaces
 * it, and the message goes out with the mention markup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MentionsHelperTest {

    /**
     * Records each query passed to showMessage, counts dismiss calls, and tracks whether
     * suggestions are shown, which isEnabled reports back to the helper.
     */
    private static final class Suggestions implements UiCallback {
        final List<String> queries = new ArrayList<>();
        int dismissed;
        boolean shown;

        @Override
        public boolean isEnabled() {
            return shown;
        }

        @Override
        public void dismiss() {
            dismissed++;
            shown = false;
        }

        @Override
        public void showMessage(String message) {
            queries.add(message);
            shown = true;
        }
    }

    @Test
    public void typedMentionIsSearchedAndSentAsMarkup() {
        EditText input = new EditText(RuntimeEnvironment.application);
        Suggestions suggestions = new Suggestions();
        MentionsHelper helper = new MentionsHelper(input, suggestions);

        input.append("hi @an");
        // The latest query is the text typed after "@", without the sign itself.
        assertEquals("an", suggestions.queries.get(suggestions.queries.size() - 1));

        helper.insertMention("Anna", 5);
        // The field shows only the chosen name and a trailing space, yet toMarkup rebuilds the
        // id-5 markup from it, so the member id travels alongside the text rather than in it.
        assertEquals("hi Anna ", input.getText().toString());
        assertTrue(suggestions.dismissed > 0);
        assertEquals("hi [id5|Anna] ", MentionsUtils.toMarkup(input));
    }

    @Test
    public void leavingTheMentionClosesTheSuggestions() {
        EditText input = new EditText(RuntimeEnvironment.application);
        Suggestions suggestions = new Suggestions();
        new MentionsHelper(input, suggestions);

        input.append("@bo");
        assertTrue(suggestions.shown);
        input.append(" ");
        // The space ends the mention, giving exactly one dismiss.
        assertEquals(1, suggestions.dismissed);
        // an "@" inside a word starts no mention
        input.append("mail@host");
        // Still a single query, the one from "@bo", so the later "@" inside a word started no
        // search.
        assertEquals(1, suggestions.queries.size());
    }
}
