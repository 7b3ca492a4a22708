package sova.x.api.account;

import sova.api.ApiRequest;
import sova.x.auth.AuthSession;

/**
 * account.setInfo: stores one of the account's flags (name, value) on the server.
 */
public class AccountFlagsRequest extends ApiRequest<Object> {

    public AccountFlagsRequest() {
        super("account.setInfo");
    }

    /** The intro flags (bit 1: friends to follow, bit 2: pages to follow). */
    public AccountFlagsRequest(int flags) {
        this();
        param("name", "intro");
        param("value", flags);
    }

    /** Also keeps the value in the session, which decides whether the promo shows. */
    public AccountFlagsRequest setNavigationPromoShown(boolean shown) {
        param("name", "navigation_promo_shown");
        param("value", shown);
        AuthSession.getCurrent().setNavigationPromoShown(shown).save();
        return this;
    }
}
