/*
 * Helpers for moving data between Android Parcels, the app's Serializer streams, Bundles and JSON.
 * Each list writer emits the size first and then every element, and the matching reader reads that
 * size back and appends that many elements. A list must therefore be read with the reader paired
 * to its writer, at the same position in the stream. The JSON and Bundle converters log parse and
 * put errors instead of throwing them.
 */
package com.vk.core.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sova.app.utils.L;

@SuppressWarnings("WeakerAccess")
public final class ParcelUtils {

    public static void writeParcelableList(Parcel parcel, List<? extends Parcelable> list) {
        parcel.writeInt(list.size());
        for (Parcelable t : list) {
            parcel.writeParcelable(t, 0);
        }
    }

    public static void writeStreamList(Serializer serializer, List<? extends Serializer.StreamParcelable> list) {
        serializer.writeInt(list.size());
        for (Serializer.StreamParcelable t : list) {
            serializer.writeStreamParcelable(t);
        }
    }

    /**
     * Appends to the given list rather than replacing its contents, and casts each element to
     * clazz, so an entry of another type throws ClassCastException.
     */
    public static <T extends Parcelable> void readParcelableList(Parcel parcel, List<T> list, Class<T> clazz) {
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            list.add(clazz.cast(parcel.readParcelable(clazz.getClassLoader())));
        }
    }

    public static <T extends Parcelable> void readStreamList(Serializer serializer, List<T> list, Class<T> clazz) {
        int size = serializer.readInt();
        for (int i = 0; i < size; i++) {
            list.add(clazz.cast(serializer.readStreamParcelable(clazz.getClassLoader())));
        }
    }

    /**
     * A null or empty json string leaves the bundle untouched, and a parse error midway keeps the
     * keys already put.
     */
    public static void fillBundleFromJson(@Nullable String json, Bundle bundle) {
        if (json != null && json.length() > 0) {
            try {
                JSONObject jsonData = new JSONObject(json);
                Iterator iter = jsonData.keys();
                for (; iter.hasNext(); ) {
                    String key = (String) iter.next();
                    Object value = jsonData.get(key);
                    // Only Integer and Boolean values keep their own Bundle type; every other
                    // value is stored as its string form.
                    if (value instanceof Integer) {
                        bundle.putInt(key, (int) value);
                    } else if (value instanceof Boolean) {
                        bundle.putBoolean(key, (boolean) value);
                    } else {
                        bundle.putString(key, String.valueOf(value));
                    }
                }
            } catch (JSONException e) {
                L.d("vk", e);
            }
        }
    }

    /**
     * Returns an empty string for a null or empty bundle, and also when JSONObject.put rejects a
     * value such as a non-finite double.
     */
    public static String bundleToJson(Bundle data) {
        if (data == null || data.size() == 0) {
            return "";
        }

        try {
            JSONObject jsonData = new JSONObject();
            for (String key : data.keySet()) {
                jsonData.put(key, data.get(key));
            }
            return jsonData.toString();
        } catch (JSONException e) {
            L.d("vk", e);
        }
        return "";
    }

    /**
     * Unboxes element by element, so a null entry throws NullPointerException, while a null list
     * returns null rather than an empty array.
     */
    @Nullable
    public static int[] toIntArray(@Nullable List<Integer> intList) {
        if (intList == null) {
            return null;
        }
        int[] ints = new int[intList.size()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = intList.get(i);
        }
        return ints;
    }
}
