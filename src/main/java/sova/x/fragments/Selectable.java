/*
 * Lets a caller ask an object whether it is currently selected.
 */
package sova.x.fragments;

public interface Selectable {
    boolean isSelected();
}
