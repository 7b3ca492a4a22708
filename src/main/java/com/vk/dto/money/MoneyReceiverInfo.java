package com.vk.dto.money;

import org.json.JSONObject;

/**
 * What a profile's "money" object tells about sending it money transfers.
 */
public class MoneyReceiverInfo {
    private boolean canSend;

    public boolean canSend() {
        return canSend;
    }

    public static MoneyReceiverInfo fromJson(JSONObject o) {
        MoneyReceiverInfo info = new MoneyReceiverInfo();
        info.canSend = o.optInt("can_send") == 1;
        return info;
    }
}
