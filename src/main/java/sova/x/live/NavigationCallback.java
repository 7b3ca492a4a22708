/*
 * Callback for a back-navigation request.
 */
package sova.x.live;

public interface NavigationCallback {
    void onNavigationBack();
}
