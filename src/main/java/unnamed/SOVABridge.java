package unnamed;

import sova.x.VKApplication;
import sova.x.mods.SOVA;

public class SOVABridge {

    /**
     * Forwards the application instance to SOVA.setInstance.
     */
    public static void setInstance(final VKApplication instance) {
        SOVA.setInstance(instance);
    }
}
