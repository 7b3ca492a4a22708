/*
 * Contract for chat rows that can close a dialog they opened.
 */
package sova.x.live.views.chat.items;

public interface DismissableView {
    void dismiss();
}
