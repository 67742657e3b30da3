/*
 * Sends a generic modify request as a pair of type and value strings; the code does not limit
 * which types may be used.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class ModifyUserInfoInput implements MapSupplier {
    public String type;
    public String value;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "modify");
        map.put("type", type);
        map.put("value", value);
        return map;
    }
}
