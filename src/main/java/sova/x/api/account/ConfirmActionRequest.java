package sova.x.api.account;

import sova.api.ApiRequest;

/**
 * account.validateAction: the user's answer (confirm or not) to the action that the hash names.
 */
public class ConfirmActionRequest extends ApiRequest<Object> {

    public ConfirmActionRequest(String hash, boolean confirm) {
        super("account.validateAction");
        param("hash", hash);
        param("confirm", confirm ? 1 : 0);
    }
}
