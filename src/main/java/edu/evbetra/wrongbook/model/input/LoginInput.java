/*
 * Builds login parameters, and unlike most requests here it puts no action key. description is the
 * device model and Android release joined as MODEL-RELEASE, and is_elephant is always "1".
 */
package edu.evbetra.wrongbook.model.input;

import android.os.Build;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class LoginInput implements MapSupplier {
    public String password;
    public String username;
    public int osType;

    @Override
    public Map getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        map.put("ostype", String.valueOf(osType));
        map.put("description", Build.MODEL + "-" + Build.VERSION.RELEASE);
        map.put("is_elephant", "1");
        return map;
    }

}
