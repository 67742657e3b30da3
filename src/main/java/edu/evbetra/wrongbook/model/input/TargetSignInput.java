/*
 * Same three-key shape as TargetCodeInput, with sign in place of code; there is no action entry
 * and no value is checked.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class TargetSignInput implements MapSupplier {
    public String target;
    public String stype;
    public String sign;

    @Override
    public Map getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("target", target);
        map.put("sign", sign);
        map.put("stype", stype);
        return map;
    }
}
