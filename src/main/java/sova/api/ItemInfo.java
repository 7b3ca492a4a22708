/*
 * Read-only accessors for an item's title, subtitle, count and position.
 */
package sova.api;

public interface ItemInfo {

    String getTitle();

    String getSubtitle();

    int getCount();

    int getPosition();
}
