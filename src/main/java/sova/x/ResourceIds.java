package sova.x;

/**
 * The app's resources that its own views read by another name than R (as com.vk.im.ui.ResourceIds does for the
 * messaging views).
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /** fill colour, stroke colour, stroke width, the pointer's x. */
        public static final int[] TrianglePointerView = R.styleable.TrianglePointerView;
    }
}
