/*
 * Requests a password-reset SMS for a username fixed at construction; user_type is always
 * "student".
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class GetResetPasswordSmsInput implements MapSupplier {
    private final String prefix = "";
    private final String userType = "student";
    private final String username;

    /**
     * username is final and set only here, so each instance targets one account, and a null
     * username is stored and sent as null.
     */
    public GetResetPasswordSmsInput(String username) {
        this.username = username;
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "get_reset_password_sms");
        map.put("user_type", userType);
        map.put("username", username);
        return map;
    }
}
