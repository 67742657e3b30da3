/*
 * Request parameters for the update check; the action is always "checkupgrade".
 */
package edu.evbetra.library.model;

import java.util.HashMap;
import java.util.Map;

public class UpdateInput {
    public String action;
    public String role;
    public int ostype;
    public String currver;
    public int v;

    public UpdateInput(String role, int ostype, String currver, int v){
        this.action = "checkupgrade";
        this.role = role;
        this.ostype = ostype;
        this.currver = currver;
        this.v = v;
    }

    /**
     * Puts action, ostype as a decimal string and currver into the map; v is added only when
     * non-zero, so v=3 puts "3" and v=0 leaves the key out.
     */
    public Map<String, String> toMap(){
        Map<String,String> m = new HashMap<String,String>();
        m.put("action", action);
        m.put("ostype", String.valueOf(ostype));
        m.put("currver", currver);
        if (v != 0){
            m.put("v", String.valueOf(v));
        }
        return m;
    }
}
