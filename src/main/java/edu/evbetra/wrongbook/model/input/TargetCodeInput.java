/*
 * Builds a three-key map of target, code and stype with no action entry; all values are passed
 * through unchanged.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class TargetCodeInput implements MapSupplier{
    public String code;
    public String target;
    public String stype;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("target", target);
        map.put("code", code);
        map.put("stype", stype);
        return map;
    }
}
