package sova.x.api.account;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/** Saves one privacy setting: its key and the rules' API value ("friends", "all,-123" ...). */
public class SetPrivacySettings extends ApiRequest2<Boolean> {

    public SetPrivacySettings(String key, String value) {
        super("account.setPrivacy");
        param("key", key);
        param("value", value);
    }

    /** A failed save throws before this; the answer carries nothing more. */
    @Override
    public Object parseResponse(JSONObject json) {
        return Boolean.TRUE;
    }
}
