package sova.media;

/**
 * How a video fills its view.
 */
public final class VideoScale {

    public enum ScaleType {
        /** The whole frame inside the view, letterboxed. */
        FIT,
        /** The view filled, the frame cut at the edges. */
        CENTER_CROP
    }

    private VideoScale() {
    }
}
