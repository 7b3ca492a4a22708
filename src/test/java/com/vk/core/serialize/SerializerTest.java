/*
 * Robolectric round-trip tests for Serializer. The Item class shows a stream parcelable:
 * serializeTo writes its fields, and CREATOR reads them back in the same order. The same Item goes
 * through a Parcel, through a data stream and through Serializer.copy. The sample has a child
 * whose bundle and list are null, so null handling is checked at each level.
 */
package com.vk.core.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Objects written with a Serializer come back equal, through a Parcel and through a data stream. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SerializerTest {

    /**
     * Only serializeTo is written here. The parcel and stream entry points come from
     * StreamParcelableAdapter, and the parcel test expects them to use this method.
     */
    public static final class Item extends Serializer.StreamParcelableAdapter {
        final String name;
        final int count;
        final Bundle extras;
        final ArrayList<Item> children;

        Item(String name, int count, Bundle extras, ArrayList<Item> children) {
            this.name = name;
            this.count = count;
            this.extras = extras;
            this.children = children;
        }

        @Override
        public void serializeTo(Serializer s) {
            // The write order (string, int, bundle, list) must match the read order in CREATOR
            // exactly, or fields would be read from the wrong bytes.
            s.writeString(name);
            s.writeInt(count);
            s.writeBundle(extras);
            s.writeStreamParcelableList(children);
        }

        public static final Serializer.Creator<Item> CREATOR = new Serializer.CreatorAdapter<Item>() {
            @Override
            public Item createFromSerializer(Serializer s) {
                // The class loader is passed so the bundle and the nested Items can be rebuilt.
                return new Item(s.readString(), s.readInt(), s.readBundle(Item.class.getClassLoader()),
                        s.<Item>readStreamParcelableList(Item.class.getClassLoader()));
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    private static Item sample() {
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        // The child has null extras and null children, so null bundles and null lists must survive
        // the round trip.
        return new Item("root", 3, extras, new ArrayList<>(Arrays.asList(new Item("child", 1, null, null))));
    }

    private static void assertSample(Item copy) {
        assertEquals("root", copy.name);
        assertEquals(3, copy.count);
        assertEquals("v", copy.extras.getString("k"));
        assertEquals(1, copy.children.size());
        assertEquals("child", copy.children.get(0).name);
        assertNull(copy.children.get(0).extras);
        assertNull(copy.children.get(0).children);
    }

    @Test
    public void parcelRoundTripThroughCreator() {
        Parcel parcel = Parcel.obtain();
        sample().writeToParcel(parcel, 0);
        // Rewinds the parcel to its start. Without it the read would begin at the end of the
        // written data.
        parcel.setDataPosition(0);
        assertSample(Item.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void streamRoundTripKeepsNullsAndClass() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Serializer out = Serializer.forOutput(new DataOutputStream(bytes));
        out.writeStreamParcelable(sample());
        // A null parcelable and a null string follow the sample and must be read back as null, in
        // the same order.
        out.writeStreamParcelable(null);
        out.writeString(null);
        Serializer in = Serializer.forInput(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Only a class loader is given, so the stream must record which class to rebuild.
        assertSample(in.<Item>readStreamParcelable(Item.class.getClassLoader()));
        assertNull(in.readStreamParcelable(Item.class.getClassLoader()));
        assertNull(in.readString());
    }

    @Test
    public void copyIsADeepCopy() {
        Item original = sample();
        // copy must return a distinct object whose content equals the original, including the
        // child.
        Item copy = Serializer.copy(original);
        assertNotSame(original, copy);
        assertSample(copy);
    }
}
