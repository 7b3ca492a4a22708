package sova.x;

/**
 * An item a local search finds: by the first letters of its name's words and by a query that a
 * word of its name starts with.
 */
public interface SearchableItem {

    char[] getFirstLetters();

    boolean matchesQuery(String q);
}
