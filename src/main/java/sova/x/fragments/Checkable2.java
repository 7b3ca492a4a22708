/*
 * Lets a caller ask an object whether it is currently checked.
 */
package sova.x.fragments;

public interface Checkable2 {
    boolean isChecked();
}
