/*
 * Searches a list of items by typed text, finding matches whether the query is typed in Latin or
 * Cyrillic letters. Items are filed into buckets keyed by single characters, which the pluggable
 * matcher supplies for each item. rebuildIndex refills those buckets on a background pool from the
 * list given to setItems. search lowercases the query and turns it into both a Cyrillic and a
 * Latin spelling. For each spelling, it takes the bucket for the first character and keeps the
 * items the matcher accepts. The bucket map is shared between threads, and every rebuild, lookup
 * and clear holds the same lock.
 */
package sova.x.fragments.friends;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.vk.core.thread.ThreadPools;

import java.util.ArrayList;
import java.util.List;

public final class TransliteratedSearchIndex<T> {
    /**
     * The matcher's indexKeys gives the characters an item is filed under. matches is consulted
     * only for keys of two or more characters, because single-character keys are answered from the
     * bucket alone.
     */
    public interface KeyMatcher<T> {
        boolean matches(String key, T object);

        char[] indexKeys(T object);
    }

    public abstract static class KeyMatcherBase<T> implements KeyMatcher<T> {

    }

    private List<T> items;
    private final Object lock = new Object();
    /**
     * Maps a character, stored as its int value, to the items filed under it. An item appears at
     * most once per bucket.
     */
    private final SparseArray<List<T>> index = new SparseArray<>();
    /**
     * When null, nothing is ever indexed and collectMatches returns early, so search always yields
     * an empty list.
     */
    private final KeyMatcher<? super T> keyMatcher;

    public TransliteratedSearchIndex(@Nullable KeyMatcher<? super T> keyMatcher) {
        this.keyMatcher = keyMatcher;
    }

    /**
     * Files the object under every character its keys contain. The contains check stops a repeated
     * character, or indexing the same object twice, from adding a second entry, at a cost that
     * grows with the bucket size. It takes no lock itself; rebuildIndex calls it while holding the
     * lock.
     */
    public final void indexKeys(T object) {
        if (this.keyMatcher != null) {
            char[] keys = this.keyMatcher.indexKeys(object);
            for (int i = 0; i < keys.length; i++) {
                char c = keys[i];
                List list = (List) this.index.get(c);
                if (list == null) {
                    list = new ArrayList();
                    this.index.put(c, list);
                }
                if (!list.contains(object)) {
                    list.add(object);
                }
            }
        }
    }

    @NonNull
    public final ArrayList<T> search(String key) {
        // The transliteration tables cover only lowercase letters, so an uppercase letter would
        // otherwise pass through unmapped.
        String lowerCase = key.toLowerCase();
        ArrayList arrayList = new ArrayList();
        // The Cyrillic spelling is collected first, so its hits come first and later duplicates
        // are skipped. Example: "Zhenya" becomes "zhenya", then Cyrillic "женя"; the Latin pass
        // gets "zhenya" back unchanged, since it has no Cyrillic letters. An empty key yields an
        // empty list.
        collectMatches(transliterateToCyrillic(lowerCase), arrayList);
        collectMatches(transliterateToLatin(lowerCase), arrayList);
        return arrayList;
    }

    public final void setItems(List<T> objects) {
        this.items = objects;
    }

    /**
     * setItems must have been given a non-null list first, or this throws at once. The task reads
     * items only when it runs, so a clear() in between leaves the index empty. Holding the lock
     * keeps searches from seeing a half-built index.
     */
    public final void rebuildIndex() {
        if (this.items != null) {
            ThreadPools.asyncTaskExecutor.execute(new Runnable() {
                public final void run() {
                    synchronized (lock) {
                        index.clear();
                        List<T> current = items;
                        for (int i = 0; current != null && i < current.size(); i++) {
                            indexKeys(current.get(i));
                        }
                    }
                }
            });
            return;
        }
        throw new IllegalStateException("Object list is null");
    }

    private void collectMatches(String key, List<T> targetObjects) {
        if (!TextUtils.isEmpty(key) && this.keyMatcher != null) {
            synchronized (this.lock) {
                // Only the bucket for the key's first character is examined, so an item whose keys
                // lack that character is never a candidate.
                List<T> objects = this.index.get(key.charAt(0));
                if (objects == null) {
                    return;
                }
                int i = 0;
                T object;
                // With a one-character key, being in the bucket already counts as a match, so the
                // whole bucket is copied without asking the matcher.
                if (key.length() == 1) {
                    while (i < objects.size()) {
                        object = objects.get(i);
                        if (!targetObjects.contains(object)) {
                            targetObjects.add(object);
                        }
                        i++;
                    }
                } else {
                    while (i < objects.size()) {
                        object = objects.get(i);
                        // The contains check keeps an item from being added twice when both
                        // spellings of the query hit it.
                        if (this.keyMatcher.matches(key, object) && !targetObjects.contains(object)) {
                            targetObjects.add(object);
                        }
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Dropping items as well means rebuildIndex will throw until setItems is called again.
     */
    public final void clear() {
        synchronized (this.lock) {
            this.index.clear();
            this.items = null;
        }
    }

    /**
     * Maps each lowercase Cyrillic letter to one to three Latin letters and copies every other
     * character unchanged, so the result can be longer than the input. Example: "щука" becomes
     * "schuka".
     */
    private static String transliterateToLatin(String str) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            switch (charAt) {
                case 'а':
                    stringBuilder.append('a');
                    break;
                case 'б':
                    stringBuilder.append('b');
                    break;
                case 'в':
                    stringBuilder.append('v');
                    break;
                case 'г':
                    stringBuilder.append('g');
                    break;
                case 'д':
                    stringBuilder.append('d');
                    break;
                case 'е':
                    stringBuilder.append('e');
                    break;
                case 'ж':
                    stringBuilder.append("zh");
                    break;
                case 'з':
                    stringBuilder.append('z');
                    break;
                case 'и':
                    stringBuilder.append('i');
                    break;
                case 'й':
                    stringBuilder.append('j');
                    break;
                case 'к':
                    stringBuilder.append('k');
                    break;
                case 'л':
                    stringBuilder.append('l');
                    break;
                case 'м':
                    stringBuilder.append('m');
                    break;
                case 'н':
                    stringBuilder.append('n');
                    break;
                case 'о':
                    stringBuilder.append('o');
                    break;
                case 'п':
                    stringBuilder.append('p');
                    break;
                case 'р':
                    stringBuilder.append('r');
                    break;
                case 'с':
                    stringBuilder.append('s');
                    break;
                case 'т':
                    stringBuilder.append('t');
                    break;
                case 'у':
                    stringBuilder.append('u');
                    break;
                case 'ф':
                    stringBuilder.append('f');
                    break;
                case 'х':
                    stringBuilder.append('h');
                    break;
                case 'ц':
                    stringBuilder.append('c');
                    break;
                case 'ч':
                    stringBuilder.append("ch");
                    break;
                case 'ш':
                    stringBuilder.append("sh");
                    break;
                case 'щ':
                    stringBuilder.append("sch");
                    break;
                // Hard and soft signs produce no output at all.
                case 'ъ':
                case 'ь':
                    break;
                case 'ы':
                    stringBuilder.append('y');
                    break;
                case 'э':
                    stringBuilder.append('e');
                    break;
                case 'ю':
                    stringBuilder.append("yu");
                    break;
                case 'я':
                    stringBuilder.append("ya");
                    break;
                default:
                    stringBuilder.append(charAt);
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Reads left to right and checks two- and three-letter spellings (ch, sh, sch, zh, yu, ya)
     * before single letters. Letters without an entry here, such as q, w and x, and non-letters
     * are copied as they are. Example: for "schuka", s is not followed by h but by c then h, so ш
     * is skipped and щ consumes three letters. Then u, k and a give у, к, а, making "щука".
     */
    private static String transliterateToCyrillic(String str) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        while (i < str.length()) {
            char charAt = str.charAt(i);
            // number of Latin characters consumed by this step
            char c = 1;
            int i2;
            switch (charAt) {
                case 'a':
                    stringBuilder.append('а');
                    break;
                case 'b':
                    stringBuilder.append('б');
                    break;
                case 'c':
                    // A following h makes ч; a c with no h after it becomes ц.
                    i2 = i + 1;
                    if (i2 < str.length() && str.charAt(i2) == 'h') {
                        stringBuilder.append('ч');
                        c = 2;
                        break;
                    }
                    stringBuilder.append('ц');
                    break;
                case 'd':
                    stringBuilder.append('д');
                    break;
                case 'e':
                    stringBuilder.append('е');
                    break;
                case 'f':
                    stringBuilder.append('ф');
                    break;
                case 'g':
                    stringBuilder.append('г');
                    break;
                case 'h':
                    stringBuilder.append('х');
                    break;
                case 'i':
                    stringBuilder.append('и');
                    break;
                case 'j':
                    stringBuilder.append('й');
                    break;
                case 'k':
                    stringBuilder.append('к');
                    break;
                case 'l':
                    stringBuilder.append('л');
                    break;
                case 'm':
                    stringBuilder.append('м');
                    break;
                case 'n':
                    stringBuilder.append('н');
                    break;
                case 'o':
                    stringBuilder.append('о');
                    break;
                case 'p':
                    stringBuilder.append('п');
                    break;
                case 'r':
                    stringBuilder.append('р');
                    break;
                case 's':
                    // sh is tested before sch, so "shch" yields ш followed by ч, not щ.
                    i2 = i + 1;
                    if (i2 < str.length() && str.charAt(i2) == 'h') {
                        stringBuilder.append('ш');
                        c = 2;
                        break;
                    }
                    // The test i+2 < length guarantees that both following characters exist.
                    i2 = i + 2;
                    if (i2 < str.length() && str.charAt(i2 - 1) == 'c' && str.charAt(i2) == 'h') {
                        stringBuilder.append('щ');
                        c = 3;
                        break;
                    }
                    stringBuilder.append('с');
                    break;
                case 't':
                    stringBuilder.append('т');
                    break;
                case 'u':
                    stringBuilder.append('у');
                    break;
                case 'v':
                    stringBuilder.append('в');
                    break;
                case 'y':
                    // y followed by u or a becomes ю or я; any other y, including one at the end
                    // of the string, becomes ы.
                    i2 = i + 1;
                    if (i2 < str.length()) {
                        if (str.charAt(i2) == 'u') {
                            stringBuilder.append('ю');
                            c = 2;
                            break;
                        } else if (str.charAt(i2) == 'a') {
                            stringBuilder.append('я');
                            c = 2;
                            break;
                        }
                    }
                    stringBuilder.append('ы');
                    break;
                case 'z':
                    i2 = i + 1;
                    if (i2 < str.length() && str.charAt(i2) == 'h') {
                        stringBuilder.append('ж');
                        c = 2;
                        break;
                    }
                    stringBuilder.append('з');
                    break;
                default:
                    stringBuilder.append(charAt);
                    break;
            }
            // Skips every Latin letter this step consumed (one to three), so the letters of a
            // digraph are not read again.
            i += c;
        }
        return stringBuilder.toString();
    }
}
