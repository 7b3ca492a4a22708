/*
 * Builds a lookup table indexed by NetworkProxy.Reason ordinal that gives the seven listed reasons
 * the numbers 1 to 7 in the order written; any reason not listed keeps the array default 0.
 */
package com.vk.core.network;

public final class NetworkProxyReasonMap {
    public static final int[] $EnumSwitchMapping$0 = new int[NetworkProxy.Reason.values().length];

    static {
        $EnumSwitchMapping$0[NetworkProxy.Reason.PROXY_NO_NEEDED.ordinal()] = 1;
        $EnumSwitchMapping$0[NetworkProxy.Reason.PROXY_NOT_SUPPORTED.ordinal()] = 2;
        $EnumSwitchMapping$0[NetworkProxy.Reason.PROXY_DISABLED_SERVER.ordinal()] = 3;
        $EnumSwitchMapping$0[NetworkProxy.Reason.PROXY_DISABLED_SERVER_ERROR.ordinal()] = 4;
        $EnumSwitchMapping$0[NetworkProxy.Reason.PROXY_DISABLED_USER.ordinal()] = 5;
        $EnumSwitchMapping$0[NetworkProxy.Reason.PROXY_ENABLED_SERVER.ordinal()] = 6;
        $EnumSwitchMapping$0[NetworkProxy.Reason.PROXY_ENABLED_FOR_SERVER.ordinal()] = 7;
    }
}
