/*
 * Callbacks for the player's minimize and close actions.
 */
package sova.x.live;

public interface PlayerControls {
    void onPlayerMinimize();

    void onPlayerClose();
}
