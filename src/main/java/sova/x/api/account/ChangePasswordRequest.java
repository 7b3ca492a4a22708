package sova.x.api.account;

import org.json.JSONObject;

import sova.api.ApiRequest;

/**
 * account.changePassword: sets a new password in place of the old one; the result is the login and
 * password that the answer names.
 */
public class ChangePasswordRequest extends ApiRequest<ChangePasswordRequest.Result> {

    public ChangePasswordRequest(String oldPassword, String newPassword) {
        super("account.changePassword");
        param("old_password", oldPassword);
        param("new_password", newPassword);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        JSONObject r = response.getJSONObject("response");
        Result result = new Result();
        result.login = r.optString("login");
        result.password = r.optString("password");
        return result;
    }

    public static class Result {
        public String login;
        public String password;
    }
}
