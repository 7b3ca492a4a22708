/*
 * Gives objects one write/read routine that works over two backends, an Android Parcel or a
 * DataOutput/DataInput byte stream. Each subclass supplies the primitive operations, and the base
 * class builds booleans, arrays, lists, tagged values and nested objects on top of them. A nested
 * object is written as its class name followed by whatever its serializeTo writes; on reading, the
 * name is resolved by reflection to the class's CREATOR, whose createFromSerializer reads the
 * fields back. Reads must call the same methods in the same order as the writes, since only
 * writeValue stores a type tag.
 */
package com.vk.core.serialize;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads values in order, either into a {@link Parcel} or into a data stream. A
 * {@link StreamParcelable} writes itself through {@link StreamParcelable#serializeTo} and is read back
 * through its CREATOR, a {@link Creator}.
 */
public abstract class Serializer {

    /** The kinds of values a serializer stores. */
    public enum Descriptor {
        /**
         * writeValue stores these ordinals in the data, so reordering or inserting constants
         * changes how values already written are read back.
         */
        Boolean, Byte, Int, Long, Float, Double, String, Bundle, StreamParcelable
    }

    /**
     * One serializeTo serves both backends; the matching Creator must read the same fields in the
     * same order.
     */
    public interface StreamParcelable extends Parcelable {
        void serializeTo(Serializer s);

        /** writeToParcel for classes that do not extend {@link StreamParcelableAdapter}. */
        final class Impl {
            private Impl() {
            }

            public static void writeToParcel(StreamParcelable sp, Parcel dest) {
                sp.serializeTo(Serializer.of(dest));
            }
        }

        final class DefaultImpl {
            private DefaultImpl() {
            }

            public static void writeToParcel(StreamParcelable sp, Parcel dest) {
                sp.serializeTo(Serializer.of(dest));
            }
        }
    }

    /**
     * The flags passed to writeToParcel are ignored; the parcel is wrapped and handed to
     * serializeTo.
     */
    public static abstract class StreamParcelableAdapter implements StreamParcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            serializeTo(Serializer.of(dest));
        }
    }

    /**
     * createFromParcel wraps the parcel, so a class using this creator is read by the same
     * createFromSerializer whether it came from a Parcel or from a byte stream.
     */
    public interface Creator<T> extends Parcelable.Creator<T> {
        T createFromSerializer(Serializer s);

        @Override
        default T createFromParcel(Parcel source) {
            return createFromSerializer(Serializer.of(source));
        }
    }

    public static abstract class CreatorAdapter<T> implements Creator<T> {
    }

    public interface StreamCreator<T> extends Creator<T> {
    }

    // ---------------------------------------------------------------- factories

    public static Serializer of(Parcel parcel) {
        // Writes and reads go straight to the parcel at its current position; the other Parcel
        // factories below all return this same wrapper.
        return new ParcelSerializer(parcel);
    }

    public static Serializer fromParcel(Parcel parcel) {
        return of(parcel);
    }

    public static Serializer toSerializer(Parcel parcel) {
        return of(parcel);
    }

    public static Serializer wrap(Parcel parcel) {
        return of(parcel);
    }

    public static Serializer forOutput(DataOutput output) {
        // The input side is null, so any read on this serializer throws NullPointerException;
        // forInput is the reverse, with a null output side.
        return new StreamSerializer(output, null);
    }

    public static Serializer forInput(DataInput input) {
        return new StreamSerializer(null, input);
    }

    /** The bytes of one StreamParcelable written with its class name, or null for null. */
    public static byte[] serialize(StreamParcelable sp) {
        // The bytes hold the class name as a length-prefixed UTF-8 string, then whatever the
        // object's serializeTo writes, so deserialize can find the class again.
        if (sp == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        forOutput(new DataOutputStream(bytes)).writeStreamParcelable(sp);
        return bytes.toByteArray();
    }

    public static <T extends StreamParcelable> T deserialize(byte[] bytes, ClassLoader loader) {
        if (bytes == null) {
            return null;
        }
        // The loader is used to find the class named at the start of the bytes and its CREATOR.
        return forInput(new DataInputStream(new ByteArrayInputStream(bytes))).readStreamParcelable(loader);
    }

    /** A deep copy made by writing the object and reading it back. */
    public static <T extends StreamParcelable> T copy(T sp) {
        if (sp == null) {
            return null;
        }
        // Round trip through bytes: the copy shares no state the serializer writes, and it is read
        // with the class loader of the original's class.
        return deserialize(serialize(sp), sp.getClass().getClassLoader());
    }

    // ---------------------------------------------------------------- primitives

    public abstract void writeByte(byte v);

    public abstract byte readByte();

    public abstract void writeInt(int v);

    public abstract int readInt();

    public abstract void writeLong(long v);

    public abstract long readLong();

    public abstract void writeFloat(float v);

    public abstract float readFloat();

    public abstract void writeDouble(double v);

    public abstract double readDouble();

    public abstract void writeString(String v);

    public abstract String readString();

    public abstract void writeByteArray(byte[] v);

    public abstract byte[] readByteArray();

    public abstract void writeParcelable(Parcelable p);

    public abstract <T extends Parcelable> T readParcelable(ClassLoader loader);

    public abstract void writeBundle(Bundle b);

    public abstract Bundle readBundle(ClassLoader loader);

    public abstract void writeSerializable(Serializable s);

    public abstract <T extends Serializable> T readSerializable(ClassLoader loader);

    public <T extends Serializable> T readSerializable() {
        return readSerializable(getClass().getClassLoader());
    }

    public void writeBoolean(boolean v) {
        // One byte each way; reading treats any nonzero byte as true.
        writeByte(v ? (byte) 1 : (byte) 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public void write(int v) {
        writeInt(v);
    }

    public void write(long v) {
        writeLong(v);
    }

    public void write(float v) {
        writeFloat(v);
    }

    public void write(double v) {
        writeDouble(v);
    }

    public void write(boolean v) {
        writeBoolean(v);
    }

    public void write(String v) {
        writeString(v);
    }

    public void write(StreamParcelable v) {
        writeStreamParcelable(v);
    }

    public void write(List<? extends StreamParcelable> v) {
        writeStreamParcelableList(v);
    }

    // ---------------------------------------------------------------- StreamParcelable

    public void writeStreamParcelable(StreamParcelable sp) {
        // The class name goes first so the reader can find the CREATOR; a null object is only a
        // null name, with no fields after it.
        if (sp == null) {
            writeString(null);
        } else {
            writeString(sp.getClass().getName());
            sp.serializeTo(this);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends StreamParcelable> T readStreamParcelable(ClassLoader loader) {
        String name = readString();
        if (name == null) {
            return null;
        }
        // A CREATOR that is not a Serializer.Creator, or a class that cannot be found, ends in
        // SerializationException from creatorOf.
        return (T) creatorOf(name, loader).createFromSerializer(this);
    }

    public <T> T readStreamParcelable(Creator<T> creator) {
        // The class name is read only to tell null from present and then dropped; the given
        // creator must belong to the class that was written, or its fields are misread.
        return readString() == null ? null : creator.createFromSerializer(this);
    }

    public void writeStreamParcelableList(List<? extends StreamParcelable> list) {
        if (list == null) {
            // A null list is marked by length -1, while an empty list writes 0, so the reader can
            // tell null from empty.
            writeInt(-1);
            return;
        }
        writeInt(list.size());
        for (StreamParcelable sp : list) {
            writeStreamParcelable(sp);
        }
    }

    public <T extends StreamParcelable> ArrayList<T> readStreamParcelableList(ClassLoader loader) {
        int size = readInt();
        // Any negative size gives null, matching the -1 written for a null list; 0 gives an empty
        // list.
        if (size < 0) {
            return null;
        }
        // The count read from the data is also used as the initial capacity.
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(readStreamParcelable(loader));
        }
        return list;
    }

    public <T> ArrayList<T> readStreamParcelableList(Creator<T> creator) {
        int size = readInt();
        if (size < 0) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(readStreamParcelable(creator));
        }
        return list;
    }

    public <T extends StreamParcelable> ArrayList<T> readStreamParcelableArrayList(ClassLoader loader) {
        return readStreamParcelableList(loader);
    }

    public <T> ArrayList<T> readStreamParcelableArrayList(Creator<T> creator) {
        return readStreamParcelableList(creator);
    }

    public void writeList(List<? extends StreamParcelable> list) {
        writeStreamParcelableList(list);
    }

    public void writeTypedList(List<? extends StreamParcelable> list) {
        writeStreamParcelableList(list);
    }

    public void writeParcelableList(List<? extends StreamParcelable> list) {
        writeStreamParcelableList(list);
    }

    public <T extends StreamParcelable> ArrayList<T> readArrayList(ClassLoader loader) {
        return readStreamParcelableList(loader);
    }

    public <T> ArrayList<T> readArrayList(Creator<T> creator) {
        return readStreamParcelableList(creator);
    }

    public <T extends StreamParcelable> ArrayList<T> readList(ClassLoader loader) {
        return readStreamParcelableList(loader);
    }

    public <T> ArrayList<T> readList(Creator<T> creator) {
        return readStreamParcelableList(creator);
    }

    public <T extends StreamParcelable> ArrayList<T> readParcelableList(ClassLoader loader) {
        return readStreamParcelableList(loader);
    }

    public <T> ArrayList<T> readTypedList(Creator<T> creator) {
        return readStreamParcelableList(creator);
    }

    public <T> ArrayList<T> createTypedArrayList(Creator<T> creator) {
        return readStreamParcelableList(creator);
    }

    public void writeArray(StreamParcelable[] array) {
        if (array == null) {
            writeInt(-1);
            return;
        }
        writeInt(array.length);
        for (StreamParcelable sp : array) {
            writeStreamParcelable(sp);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T[] readArray(Creator<T> creator) {
        int size = readInt();
        if (size < 0) {
            return null;
        }
        // newArray sizes the typed array, so the element type comes from the creator rather than
        // from the data.
        T[] array = creator.newArray(size);
        for (int i = 0; i < size; i++) {
            array[i] = readStreamParcelable(creator);
        }
        return array;
    }

    // ---------------------------------------------------------------- arrays and lists of values

    public void writeStringArray(String[] array) {
        if (array == null) {
            writeInt(-1);
            return;
        }
        writeInt(array.length);
        for (String s : array) {
            writeString(s);
        }
    }

    public String[] readStringArray() {
        int size = readInt();
        if (size < 0) {
            return null;
        }
        String[] array = new String[size];
        for (int i = 0; i < size; i++) {
            array[i] = readString();
        }
        return array;
    }

    public void writeIntArray(int[] array) {
        if (array == null) {
            writeInt(-1);
            return;
        }
        writeInt(array.length);
        for (int v : array) {
            writeInt(v);
        }
    }

    public int[] readIntArray() {
        int size = readInt();
        if (size < 0) {
            return null;
        }
        int[] array = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = readInt();
        }
        return array;
    }

    public int[] createIntArray() {
        return readIntArray();
    }

    public void writeIntList(List<Integer> list) {
        if (list == null) {
            writeInt(-1);
            return;
        }
        writeInt(list.size());
        for (Integer v : list) {
            // Unboxing a null element throws NullPointerException.
            writeInt(v);
        }
    }

    public void writeIntegerList(List<Integer> list) {
        writeIntList(list);
    }

    public ArrayList<Integer> readIntArrayList() {
        int size = readInt();
        if (size < 0) {
            return null;
        }
        ArrayList<Integer> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(readInt());
        }
        return list;
    }

    public ArrayList<Integer> readList() {
        return readIntArrayList();
    }

    /** A value of a boxed primitive type or a String, or null. */
    public void writeValue(Object v) {
        // Writes a tag and then the value; the tag is the Descriptor ordinal and null is the tag
        // -1 alone. For example, the Long 5L becomes writeInt(3), since Long is fourth in
        // Descriptor, then writeLong(5).
        if (v == null) {
            writeInt(-1);
        } else if (v instanceof Boolean) {
            writeInt(Descriptor.Boolean.ordinal());
            writeBoolean((Boolean) v);
        } else if (v instanceof Byte) {
            writeInt(Descriptor.Byte.ordinal());
            writeByte((Byte) v);
        } else if (v instanceof Integer) {
            writeInt(Descriptor.Int.ordinal());
            writeInt((Integer) v);
        } else if (v instanceof Long) {
            writeInt(Descriptor.Long.ordinal());
            writeLong((Long) v);
        } else if (v instanceof Float) {
            writeInt(Descriptor.Float.ordinal());
            writeFloat((Float) v);
        } else if (v instanceof Double) {
            writeInt(Descriptor.Double.ordinal());
            writeDouble((Double) v);
        } else if (v instanceof String) {
            writeInt(Descriptor.String.ordinal());
            writeString((String) v);
        } else if (v instanceof Bundle) {
            writeInt(Descriptor.Bundle.ordinal());
            writeBundle((Bundle) v);
        } else if (v instanceof StreamParcelable) {
            writeInt(Descriptor.StreamParcelable.ordinal());
            writeStreamParcelable((StreamParcelable) v);
        } else {
            // Types not listed above, such as Short or Character, cannot be written this way.
            throw new IllegalArgumentException("Can not write " + v.getClass());
        }
    }

    public Object readValue(ClassLoader loader) {
        int d = readInt();
        if (d < 0) {
            return null;
        }
        // The tag read back indexes the lookup array directly, and the case number found there
        // chooses which read follows.
        switch (SerializerDescriptorMapping.$EnumSwitchMapping$0[d]) {
            case 1: return readBoolean();
            case 2: return readByte();
            case 3: return readInt();
            case 4: return readLong();
            case 5: return readFloat();
            case 6: return readDouble();
            case 7: return readString();
            case 8: return readBundle(loader);
            case 9: return readStreamParcelable(loader);
            // A tag not handled by any case throws here.
            default: throw new IllegalStateException("Unknown value type " + d);
        }
    }

    public Object readValue() {
        // Uses the class loader of the concrete serializer class for bundles and nested objects.
        return readValue(getClass().getClassLoader());
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    static <T> Creator<T> creatorOf(String className, ClassLoader loader) {
        try {
            // The class is initialized while loading, so its static CREATOR is set; a null loader
            // falls back to this class's loader.
            Class<?> c = Class.forName(className, true, loader != null ? loader : Serializer.class.getClassLoader());
            Object creator;
            try {
                // The public static CREATOR field is read with get(null).
                Field f = c.getField("CREATOR");
                creator = f.get(null);
            } catch (NoSuchFieldException e) {
                // a Kotlin companion without @JvmField
                Object companion = c.getField("Companion").get(null);
                // Without that field, the Companion object's getCREATOR getter supplies the
                // creator.
                creator = companion.getClass().getMethod("getCREATOR").invoke(companion);
            }
            return (Creator<T>) creator;
        } catch (Exception e) {
            // Any failure here, including a creator of the wrong interface failing the cast above,
            // is reported as this unchecked exception with the class name.
            throw new SerializationException("Can not read " + className, e);
        }
    }

    /**
     * Unchecked, so stream I/O errors and lookup failures pass through serializeTo and
     * createFromSerializer, which do not declare IOException.
     */
    public static class SerializationException extends RuntimeException {
        public SerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Each operation maps onto the Parcel method of the same kind, so the parcel's own layout
     * applies and no length or tag is added beyond what Parcel writes.
     */
    private static final class ParcelSerializer extends Serializer {
        private final Parcel p;

        ParcelSerializer(Parcel p) {
            this.p = p;
        }

        @Override public void writeByte(byte v) { p.writeByte(v); }
        @Override public byte readByte() { return p.readByte(); }
        @Override public void writeInt(int v) { p.writeInt(v); }
        @Override public int readInt() { return p.readInt(); }
        @Override public void writeLong(long v) { p.writeLong(v); }
        @Override public long readLong() { return p.readLong(); }
        @Override public void writeFloat(float v) { p.writeFloat(v); }
        @Override public float readFloat() { return p.readFloat(); }
        @Override public void writeDouble(double v) { p.writeDouble(v); }
        @Override public double readDouble() { return p.readDouble(); }
        @Override public void writeString(String v) { p.writeString(v); }
        @Override public String readString() { return p.readString(); }
        @Override public void writeByteArray(byte[] v) { p.writeByteArray(v); }
        /**
         * createByteArray returns a new array sized from the length the parcel stored with
         * writeByteArray.
         */
        @Override public byte[] readByteArray() { return p.createByteArray(); }
        /**
         * Flags 0 means no special write options.
         */
        @Override public void writeParcelable(Parcelable v) { p.writeParcelable(v, 0); }

        @Override
        public <T extends Parcelable> T readParcelable(ClassLoader loader) {
            return p.readParcelable(loader);
        }

        @Override public void writeBundle(Bundle b) { p.writeBundle(b); }
        @Override public Bundle readBundle(ClassLoader loader) { return p.readBundle(loader); }
        @Override public void writeSerializable(Serializable s) { p.writeSerializable(s); }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends Serializable> T readSerializable(ClassLoader loader) {
            return (T) p.readSerializable();
        }
    }

    /**
     * Uses DataOutput and DataInput, which write numbers high byte first, and turns each
     * IOException into SerializationException so callers need not catch checked exceptions.
     */
    private static final class StreamSerializer extends Serializer {
        private final DataOutput out;
        private final DataInput in;

        StreamSerializer(DataOutput out, DataInput in) {
            this.out = out;
            this.in = in;
        }

        @Override
        public void writeByte(byte v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new SerializationException("write", e);
            }
        }

        @Override
        public byte readByte() {
            try {
                return in.readByte();
            } catch (IOException e) {
                throw new SerializationException("read", e);
            }
        }

        @Override
        public void writeInt(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new SerializationException("write", e);
            }
        }

        @Override
        public int readInt() {
            try {
                return in.readInt();
            } catch (IOException e) {
                throw new SerializationException("read", e);
            }
        }

        @Override
        public void writeLong(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new SerializationException("write", e);
            }
        }

        @Override
        public long readLong() {
            try {
                return in.readLong();
            } catch (IOException e) {
                throw new SerializationException("read", e);
            }
        }

        @Override
        public void writeFloat(float v) {
            try {
                out.writeFloat(v);
            } catch (IOException e) {
                throw new SerializationException("write", e);
            }
        }

        @Override
        public float readFloat() {
            try {
                return in.readFloat();
            } catch (IOException e) {
                throw new SerializationException("read", e);
            }
        }

        @Override
        public void writeDouble(double v) {
            try {
                out.writeDouble(v);
            } catch (IOException e) {
                throw new SerializationException("write", e);
            }
        }

        @Override
        public double readDouble() {
            try {
                return in.readDouble();
            } catch (IOException e) {
                throw new SerializationException("read", e);
            }
        }

        @Override
        public void writeString(String v) {
            // A string is its UTF-8 bytes with a length prefix; for example "ab" is the int 2 and
            // then two bytes, and null is the int -1 with no bytes.
            writeByteArray(v == null ? null : v.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String readString() {
            byte[] bytes = readByteArray();
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public void writeByteArray(byte[] v) {
            try {
                if (v == null) {
                    // -1 marks null so it differs from an empty array, which writes 0 and nothing
                    // after it.
                    out.writeInt(-1);
                } else {
                    out.writeInt(v.length);
                    out.write(v);
                }
            } catch (IOException e) {
                throw new SerializationException("write", e);
            }
        }

        @Override
        public byte[] readByteArray() {
            try {
                // The length prefix written by writeByteArray; any negative value gives null.
                int size = in.readInt();
                if (size < 0) {
                    return null;
                }
                byte[] bytes = new byte[size];
                // readFully throws EOFException when fewer bytes than the length remain, and this
                // ends as SerializationException.
                in.readFully(bytes);
                return bytes;
            } catch (IOException e) {
                throw new SerializationException("read", e);
            }
        }

        /** Parcelables and bundles go through a Parcel and are stored as its bytes. */
        @Override
        public void writeParcelable(Parcelable v) {
            // Android-specific objects are written into a temporary Parcel and stored as its raw
            // bytes; the parcel is recycled even when writing fails.
            Parcel p = Parcel.obtain();
            try {
                p.writeParcelable(v, 0);
                writeByteArray(p.marshall());
            } finally {
                p.recycle();
            }
        }

        @Override
        public <T extends Parcelable> T readParcelable(ClassLoader loader) {
            Parcel p = unmarshall();
            try {
                // The stored bytes are read back as a Parcel and the parcelable is rebuilt with
                // the given loader.
                return p.readParcelable(loader);
            } finally {
                p.recycle();
            }
        }

        @Override
        public void writeBundle(Bundle b) {
            Parcel p = Parcel.obtain();
            try {
                p.writeBundle(b);
                writeByteArray(p.marshall());
            } finally {
                p.recycle();
            }
        }

        @Override
        public Bundle readBundle(ClassLoader loader) {
            Parcel p = unmarshall();
            try {
                return p.readBundle(loader);
            } finally {
                p.recycle();
            }
        }

        /**
         * unmarshall leaves the read position after the copied data, so it is reset to 0 before
         * the caller reads; the caller recycles the returned parcel.
         */
        private Parcel unmarshall() {
            byte[] bytes = readByteArray();
            Parcel p = Parcel.obtain();
            p.unmarshall(bytes, 0, bytes.length);
            p.setDataPosition(0);
            return p;
        }

        @Override
        public void writeSerializable(Serializable s) {
            // Null is stored as a null byte array, so readSerializable can return null without
            // Java deserialization.
            if (s == null) {
                writeByteArray(null);
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bytes);
                oos.writeObject(s);
                // Closing flushes the object stream, so the buffer holds the whole object before
                // its bytes are taken.
                oos.close();
                writeByteArray(bytes.toByteArray());
            } catch (IOException e) {
                throw new SerializationException("write", e);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends Serializable> T readSerializable(ClassLoader loader) {
            byte[] bytes = readByteArray();
            if (bytes == null) {
                return null;
            }
            try {
                // The object is rebuilt from the length-prefixed bytes with standard Java
                // deserialization.
                return (T) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new SerializationException("read", e);
            }
        }
    }
}
