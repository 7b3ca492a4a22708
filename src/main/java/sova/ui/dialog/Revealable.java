/*
 * Revealable types share this interface and its mutable integer Center point.
 */
package sova.ui.dialog;

public interface Revealable {
    final class Center {
        public int x;
        public int y;
    }
}
