/*
 * Robolectric test of PaginationParser.parsePage. It reads "items" through the given parser and
 * reads "count". hasMore is true while fewer items than count have come, unless an explicit "more"
 * flag says otherwise. A null page gives an empty list.
 */
package com.vk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.UserProfile;

/** Pages of API lists: items, count and whether more pages follow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaginationParserTest {

    /**
     * Builds a page with the given count and size items. Their ids run from 1 to size and their
     * names from U0 onward.
     */
    private static JSONObject page(int count, int size) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < size; i++) {
            items.put(new JSONObject().put("id", i + 1).put("first_name", "U" + i));
        }
        return new JSONObject().put("count", count).put("items", items);
    }

    @Test
    public void morePagesWhileFewerItemsThanCount() throws Exception {
        VkPaginationList<UserProfile> list = PaginationParser.parsePage(page(50, 20), UserProfile.PARSER);
        assertEquals(20, list.getItems().size());
        // Ids start at i + 1, so the item at index 1 has uid 2.
        assertEquals(2, list.getItems().get(1).uid);
        assertEquals(50, list.getCount());
        // 20 items of 50 means more pages follow; 20 of 20 means none.
        assertTrue(list.getHasMore());

        assertFalse(PaginationParser.parsePage(page(20, 20), UserProfile.PARSER).getHasMore());
    }

    @Test
    public void explicitMoreFlagWinsAndNullIsAnEmptyPage() throws Exception {
        // "more": 0 wins over 20 of 50, and "more": 1 wins over 20 of 20.
        assertFalse(PaginationParser.parsePage(page(50, 20).put("more", 0), UserProfile.PARSER).getHasMore());
        assertTrue(PaginationParser.parsePage(page(20, 20).put("more", 1), UserProfile.PARSER).getHasMore());

        // A null object gives no items, count 0 and no more pages, with no exception.
        VkPaginationList<UserProfile> empty = PaginationParser.parsePage(null, UserProfile.PARSER);
        assertEquals(0, empty.getItems().size());
        assertEquals(0, empty.getCount());
        assertFalse(empty.getHasMore());
    }
}
