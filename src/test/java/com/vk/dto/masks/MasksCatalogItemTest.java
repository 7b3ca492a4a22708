/*
 * Checks that a masks catalogue section is read from its JSON reply together with its masks and
 * their authors, and that the result survives a Serializer round trip. The shared parse() builds
 * one section with two mask objects around a plain string. Authors come from two lookup tables: a
 * group keyed by 3 and a user keyed by 10. Each test parses afresh, so nothing is shared between
 * them.
 */
package com.vk.dto.masks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.vk.core.serialize.Serializer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.Group;
import sova.x.UserProfile;

/**
 * A section of the masks catalogue (masks.getCatalog) is read with its masks and their authors, and
 * comes back whole from the catalogue cache (MaskManager keeps it through the Serializer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MasksCatalogItemTest {

    /**
     * Builds the item from JSON and lookup tables. The mask with owner_id -3 is expected to be
     * credited to the group stored under id 3. The mask with owner_id 10 is expected to be
     * credited to the user stored under id 10.
     */
    private static MasksCatalogItem parse() throws Exception {
        JSONObject json = new JSONObject("{\"section\":{\"id\":5,\"icon\":\"http://masks.invalid/5.png\",\"name\":\"Fun\",\"has_new\":true},"
                + "\"masks\":[{\"id\":\"7\",\"owner_id\":-3,\"section_id\":5,\"url\":\"http://masks.invalid/7.zip\",\"engine_version\":1,\"is_new\":1},"
                + "\"not a mask\","
                + "{\"id\":\"8\",\"owner_id\":10,\"section_id\":5,\"url\":\"http://masks.invalid/8.zip\",\"engine_version\":1}]}");
        SparseArray<UserProfile> users = new SparseArray<>();
        UserProfile anna = new UserProfile();
        anna.uid = 10;
        anna.fullName = "Anna Owl";
        users.put(10, anna);
        SparseArray<Group> groups = new SparseArray<>();
        Group team = new Group();
        team.id = 3;
        team.name = "Masks team";
        groups.put(3, team);
        // Parsing goes through the Kotlin companion object, so the Java call names Companion
        // explicitly.
        return MasksCatalogItem.Companion.fromJson(json, users, groups);
    }

    @Test
    public void sectionIsReadWithItsMasksAndTheirAuthors() throws Exception {
        MasksCatalogItem item = parse();

        assertEquals("Fun", item.getSection().getName());
        // the entry that is no object is skipped, and the count follows the masks read
        assertEquals(2, item.getMasks().size());
        assertEquals(2, item.getSection().getCount());
        Mask first = item.getMasks().get(0);
        // The full id joins owner_id and id with an underscore: owner -3 and id "7" give "-3_7".
        assertEquals("-3_7", first.getFullId());
        assertEquals("Masks team", first.getAuthorName());
        // The first mask carries is_new 1, so it counts as new. The second has no is_new key and
        // is expected to read as not new.
        assertTrue(first.isNew());
        Mask second = item.getMasks().get(1);
        assertEquals("Anna Owl", second.getAuthorName());
        assertFalse(second.isNew());
    }

    @Test
    public void catalogueComesBackFromTheCache() throws Exception {
        MasksCatalogItem item = parse();

        // Serializes to bytes and reads them back with the item class's own loader, as the
        // catalogue cache would.
        MasksCatalogItem restored = Serializer.deserialize(Serializer.serialize(item), MasksCatalogItem.class.getClassLoader());

        assertEquals("Fun", restored.getSection().getName());
        assertEquals(2, restored.getMasks().size());
        assertEquals("http://masks.invalid/8.zip", restored.getMasks().get(1).getUrl());
        // The restored mask is compared with sameAs against the freshly parsed one, not with
        // equals.
        assertTrue(restored.getMasks().get(0).sameAs(item.getMasks().get(0)));
    }
}
