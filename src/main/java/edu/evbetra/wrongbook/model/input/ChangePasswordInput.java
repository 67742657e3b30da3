/*
 * Packs the old and new password into a change-password request under the lowercase keys
 * oldpassword and newpassword; neither value is checked or transformed first.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordInput implements MapSupplier {
    public String newPassword;
    public String oldPassword;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "changeuserpassword");
        map.put("oldpassword", oldPassword);
        map.put("newpassword", newPassword);
        return map;
    }
}
