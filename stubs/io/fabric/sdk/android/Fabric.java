// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry here): with()
// keeps the kits it is given and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric instance;
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        instance = new Fabric(kits);
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }
}
