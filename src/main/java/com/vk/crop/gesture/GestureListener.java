package com.vk.crop.gesture;

/** Drags (distance since the last event, as GestureDetector's onScroll) and pinches. */
public interface GestureListener {
    void onDrag(float distanceX, float distanceY);

    void onScale(float factor, float cx, float cy);
}
