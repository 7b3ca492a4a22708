/*
 * Carries no members; it only tags an object as a list marker.
 */
package com.vk.lists;

final class DefaultListMarker implements ObservableList.ListMarker
{
}
