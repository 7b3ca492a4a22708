/*
 * Tests a single live view and returns whether it is accepted.
 */
package sova.live.views.liveswipe;

import sova.x.live.views.live.LiveView;

public interface LiveSwipeFilter {
    boolean accept(LiveView liveView);
}
