package com.vk.attachpicker.gl;

/** A producer of frames (e.g. a camera or decoder stage): the size of the frames it gives. */
public interface FrameSource {
    int getFrameWidth();

    int getFrameHeight();
}
